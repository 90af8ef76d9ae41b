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

public class Podcast11101
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one helper; it is only consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * Gates the download entries of the item context menu; nothing in this class assigns it, and
     * being private no other class can, so it stays true.
     */
    private static boolean downloadEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in onServiceConnected and cleared in onStop; startPlayback uses it to decide whether it
     * must bind again.
     */
    private boolean audioServiceBound;
    /**
     * Set just before bindService so a second onStart or startPlayback before the connection
     * arrives does not bind twice; cleared together with the bound flag in onStop.
     */
    private boolean audioServiceStarting;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the most recently started cache sync so onStop can cancel it before the cache service
     * is unbound.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view, saved across recreation and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog (id 2); they are written by the fetch callbacks, saved in
     * onSaveInstanceState and restored in onCreate so the dialog can be refilled after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is in flight. It is saved as a
     * parcelable, and the remote fetch listener compares against it by identity to drop results
     * for an item no longer pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose stats fetch reported code -1 or -3; isNewHtml makes the
     * next info request for that URL skip the remote fetch. It is written from the fetch listener
     * callback and saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist that Podcast11101_PlaylistManager must load
     * or expand; it decides whether onStop saves, onRestart reloads, and whether the refresh
     * action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the audio service and playlist are both available;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item while the menu shows it; null before the menu exists or when the
     * refresh action is removed, in which case start and stop of the progress only touch the flag
     * below.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh progress was requested while no menu item existed yet, so
     * onCreateOptionsMenu can start it once the item appears; also saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; both dialog buttons and cancel clear it, and onCreate
     * uses it to pick a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSnapshot itemSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int themeColor;
    /**
     * Pending ringtone request kept across the permission round trips: the request holds 1, 2 or 3
     * (the ringtone, notification and alarm menu groups) and the item holds the playlist index; -1
     * in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Index of this activity found by class name; -1 means not yet looked up, and onCreate fills
     * it once. It also picks the app name used in fallback share text.
     */
    int themeId = -1;
    /**
     * Refreshed from the play-mode preference on every onStart.
     */
    private PlayMode audioPlayerType = PlayMode.STREAM;
    /**
     * A single toast reused for the shuffle and repeat messages, so rapid taps replace its text
     * instead of queueing new toasts.
     */
    private Toast toast = null;
    private int unsetPosition = -536870913;
    private int unsetPositionAlt = -536870913;
    private AudioService audioService;
    private boolean audioCacheBound = false;
    private boolean audioCacheStarting = false;
    private AudioCacheService audioCacheService;
    private String statusText;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Controls the share entry in the item context menu; the next flag controls the share item in
     * the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink runnable applies on its next run; it starts false, so the first run
     * hides the time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; task callbacks post their dialog work here so
     * it runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured during onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Toggles the current time label on and off
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Applies the stored visibility and then flips the flag, so successive runs
                // alternate visible and invisible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The service reports -1 when it has no usable position; the bar is then given
                    // -1 as well and the label shows 0:00 instead of a formatted time.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself every 1000 ms only while the service is playing; once
                    // playback stops the loop ends and has to be posted again to resume updates.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast11101.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // When the user granted access there, the stored ringtone request resumes with its saved
        // type and index; otherwise the pending pair is cleared so no later result acts on it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionItem != -1)) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }
        // Control buttons share this listener and are told apart by view id; a view with an
        // unknown id is ignored.
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The service is given this activity's playlist before the play intent, so the
                    // index in the intent refers to the list shown here; without a playlist the
                    // intent asks for track 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            case R.id.prev:
                // When the service is already on this playlist the service moves to the previous
                // track; otherwise only the local playlist cursor moves and the list is redrawn to
                // show the new current row, and with no playlist at all a toast reports it.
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
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Same split as for previous: the service advances when it holds this
                    // playlist, otherwise the local cursor advances with the MANUAL reason.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Created once with empty text and reused, so only its message changes between
                // taps.
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL. Only the playlist object's mode is written here; without a playlist
                // the toast still shows but nothing changes.
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

                    String message = getString(R.string.audio_shuffle_is_on);
                    this.toast.setText(message);
                    if (playlist != null) {
                        playlist.shuffleMode = mode;
                    }
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    this.toast.setText(message);
                    if (playlist != null) {
                        playlist.shuffleMode = mode;
                    }
                }
                this.toast.show();

                break;
            case R.id.indicator_repeat:
                // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; for
                // example a playlist in ALL_TRACKS goes to OFF with the repeat-is-off toast. With
                // no playlist the cycle starts from OFF, so a tap sets ONE_TRACK on the service
                // only.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                }
                break;
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context entries are added with the playlist position as item id and the action as group
        // id, so the id here is the index of the row the menu was opened on; -1 is passed straight
        // to the superclass.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent overrideIntent = null;
        switch (item.getGroupId()) {
            // Groups 1 to 3 share one path: with write-settings access the storage permission is
            // checked next, otherwise the write-settings rationale is shown first and
            // onActivityResult resumes. Each returns true even when its can-set flag is off, so
            // the event counts as handled.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case 4:
                // Shares the selected item's text as plain text; a missing playlist or item shows
                // an error toast instead of starting the chooser.
                if (shareEnabled) {
                    int messageResId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildShareText(audioItem);
                            // An empty share text falls back to the listening-to message naming
                            // the app.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            overrideIntent = new Intent("android.intent.action.SEND");
                            overrideIntent.setType("text/plain");
                            overrideIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            messageResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageResId = R.string.error_no_playlist;
                    }
                    if (overrideIntent != null) {
                        startActivity(overrideIntent);
                    } else {
                        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Stores the item and opens the progress dialog; the actual fetch starts in
            // onPrepareDialog for id 3, which reads this pending item.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download-and-play only applies to downloadable items that are not live
                    // streams; other items fall through and the event still counts as handled.
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        Intent intent = null;
                        // A fresh request code per download keeps each pending intent distinct,
                        // since the platform treats pending intents that differ only in extras as
                        // the same one.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent carrying the source URI and the autoplay pending
                            // intent starts the service, which then has the same information.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Plain download: same eligibility as above but with autoplay off, so no pending
            // intent is built.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the selection is silently
            // consumed.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Play and stream both go through startPlayback, which hands this playlist to the
            // service and resumes from any saved progress.
            case 15:
                startPlayback(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                return true;
            case 14:
                startPlayback(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop only act when the service holds this playlist and the selected
                // row is its current track; otherwise nothing is sent.
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Rewind: for the current track of the service's playlist the service seeks to 0 and
            // the saved cache progress is reset; for any other track only the saved progress is
            // reset. Without the cache service a non-current track is left untouched, and the list
            // is redrawn only when something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((samePlaylist) && (playlist.isCurrentIndex(index))) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy, directly through the bound service or through a DELETE
            // intent when it is not bound; a DELETED broadcast later triggers the toast in the
            // cache receiver.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Podcast11101_activity_title);


        // Fixed size lets the RecyclerView skip relayout of itself when only row contents change.
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Looked up once per instance; a later onCreate on the same object keeps the value.
        if (themeId == -1) {
            themeId = AppUtils.getActivityIndex(this, getClass().getName());
        }


        // Everything restored below mirrors the keys written in onSaveInstanceState; a first
        // launch keeps the field defaults.
        boolean firstCreate = savedInstanceState == null;
        boolean restartTrackInfo = false;

        if (!firstCreate) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");


            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            // A non-null restored item means an info fetch was interrupted by recreation; here it
            // only forces a zero max age for the playlist load below.
            restartTrackInfo = pendingTrackInfoItem != null;


            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplies the last error or status text to the title view.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {

            // The AutoPlayTrack extra is honoured only on first creation; a recreated activity
            // gets -1 so the same intent does not start playback again after a rotation.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }


        this.autoPlayPending = false;


        // If the playlist manager is already loading or expanding, no new load is started; its
        // broadcast will deliver the playlist to the receiver instead.
        boolean expanderRunning = Podcast11101_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanderRunning) {

            // Expandability is decided from the track type and file arrays; an expandable playlist
            // is loaded from its saved file asynchronously and shown when PLAYLIST_LOADED arrives.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11101_track_types, R.array.Podcast11101_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;


                // A zero max age is used while the info dialog is shown or being fetched,
                // otherwise one day (24 × 60 × 60 × 1000 = 86,400,000 ms); the value is only
                // forwarded to the manager as its max-age extra.
                long maxAge = ((showingTrackInfo) || (restartTrackInfo)) ? 0L : 86400000L;
                startPlaylistLoad(maxAge);
            } else {

                // Non-expandable playlists are built synchronously from the resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);


                // The same id is used by refreshPlaylist, so playlists built either way identify
                // as the same list.
                builder.id = "Podcast11101/podcast_playlist_11";

                builder = builder.addTracks(this, R.array.Podcast11101_track_files, R.array.Podcast11101_track_titles, R.array.Podcast11101_track_descriptions, R.array.Podcast11101_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getPlayMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;

                builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11101_Episode";
                this.playlist = builder.build();
                updateAdapter();
            }
        } else {

            // While the manager is busy, a first creation still decides expandability and the
            // refresh action; a recreated activity keeps the values restored from its saved state.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11101_track_types, R.array.Podcast11101_track_files);

                this.needRefreshAction = this.playlistExpandable;
            }


            // Only an expansion restarts the refresh progress; a plain load runs without it.
            if (Podcast11101_PlaylistManager.isExpanding(this)) {

                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Loads the banner ad into the content layout; onDelayedAdLoad repeats this.
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentLayout);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display theDisplay = wm.getDefaultDisplay();
        if (theDisplay != null) {
            this.displayRotation = theDisplay.getRotation();
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The info view is inflated here and kept in trackInfoView so onPrepareDialog can fill
            // it and onSaveInstanceState can read its scroll position.
            case 2:

                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder theBuilder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so a recreated activity does
                        // not treat the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                android.support.v7.app.AlertDialog theDialog = theBuilder.create();

                return theDialog;
            case 3:
                // Indeterminate progress shown while info is fetched; the fetch itself starts in
                // onPrepareDialog.
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling stops the running task, clears the pending item and removes the
                // dialog, so the next showDialog(3) builds a fresh one and prepares a new fetch;
                // with no task running, cancel only dismisses.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = dlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is either shown with its icon or removed from the menu entirely.
        if (shareMenuEnabled) {
            MenuItem closeItem = menu.findItem(R.id.share);
            if (closeItem != null) {
                closeItem.setShowAsAction(2);
                if (closeItem != null) {
                    closeItem.setShowAsAction(2);
                    closeItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a progress requested before the
        // menu existed starts now that the item is available.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {

                startRefreshAnimation();
            }
        } else {

            // Clearing the reference makes later start and stop calls only flip the deferred flag.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();


        // Reloads the banner into the same layout used in onCreate.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch keeps its callback from posting dialog work to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Only the reference is dropped here; unbinding already happens in onStop.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean isHandled = true;
        switch (itemId) {
            // Opens the episode screen on the service's current track, but only when the service
            // holds this playlist and it has a current index; otherwise a toast reports that
            // nothing is current.
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null)) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if ((samePlaylist) && (currentIndex != -1)) {
                        Intent intent = new Intent(this, Podcast11101_Episode.class);
                        intent.addFlags(67108864);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        // The intent carries only the index, so the playlist itself is handed over
                        // through the manager's shared slot before the launch.
                        Podcast11101_PlaylistManager.setSharedPlaylist(playlist);

                        startActivity(intent);
                        return isHandled;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first because updateAdapter restores it once the
                // refreshed playlist arrives.
                saveListState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Menu repeat choices pass no message, so they change the mode without a toast; with
            // no playlist they are reported unhandled and reach the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    isHandled = false;
                }
                break;
            // Shuffle choices write the mode to the playlist only; without a playlist they are
            // left to the superclass.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                } else {
                    isHandled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                } else {
                    isHandled = false;
                }
                break;
            // Share text comes from the active service when there is one, otherwise from the
            // playlist's current item, otherwise a listening-to line with the app name.
            case R.id.share:
                String shareText = "";
                // For an active service the now-playing text is wrapped in the listening-to
                // message, skipped when empty or equal to the no-track string, and the current
                // item's URI is appended after a space; for example a now-playing text T and URI U
                // give the listening-to text for T, a space, then U.
                if (audioService != null && audioService.isActive()) {
                    String sharePrefix = audioService.getNowPlayingText();
                    if ((sharePrefix != null) && (sharePrefix.length() > 0) && (!sharePrefix.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, sharePrefix);
                    }
                    AudioItem audioTrack = audioService.getCurrentItem();
                    if (audioTrack != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioTrack.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                break;
            default:
                isHandled = false;
        }
        // Handled items return true here without reaching the superclass.
        if (isHandled) {
            return isHandled;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();


        // Saves the first visible row, the playlist state and the current track index whenever the
        // activity leaves the foreground.
        saveListState();

        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the stored fields: the title falls back to a no-title string,
        // and each of artist, album, year, stream stats and description shows its heading, divider
        // and text only when non-empty, otherwise all three are GONE.
        if (id == 2) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; scrolling before layout would have nothing to scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 is what starts the fetch, so each fresh showDialog(3) triggers
            // exactly one request for the pending item.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams get remote listener stats unless their URL was the last one to
                // fail, in which case the dialog opens at once with empty stats.
                if (audioItem.type.isLiveStream()) {


                    if (isNewHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        RemoteTrackInfoTask.FetchListener listener = new RemoteTrackInfoTask.FetchListener() {
                            @Override
                            public void onError(String url, int code) {
                                // An unreachable host or an unreadable page is not asked again.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }

                            @Override
                            public void onFetched(ListenerStats results) {
                                // Results are shown only if this item is still the pending one; a
                                // cancelled or replaced request is silently dropped.
                                if (audioItem == pendingTrackInfoItem) {
                                    showTrackInfo(audioItem, results);
                                }
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ListenerStats.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = audioItem;
                    // For non-live items the listener clears the request state and posts the
                    // dialog swap to the handler so the UI changes run on the main thread.
                    final TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo result) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (result != null) {
                                            trackInfoTitle = result.title;
                                            trackInfoAlbum = result.album;
                                            trackInfoArtist = result.artist;
                                            trackInfoYear = result.year;
                                            trackInfoShoutcast = "";
                                            // The description comes from the playlist item, not
                                            // from the fetched metadata, and the stream stats line
                                            // is blank.
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths are relative to the playlist folder when one is set; for example
                    // folder a and URI b.mp3 open a/b.mp3, while a null or empty folder uses the
                    // URI as is.
                    if (audioItem.isAsset()) {
                        AssetInfoLoader assetRetriever = new AssetInfoLoader(trackInfoListener);
                        this.trackInfoTask = assetRetriever;
                        try {

                            String url = audioItem.uri;

                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                url = folder + "/" + url;
                            }


                            // openFd throws when the asset cannot be opened; the catch below then
                            // clears the request and removes the progress dialog.
                            assetRetriever.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {

                            e.printStackTrace();

                            // Clearing the task and item here lets a later info request start
                            // cleanly.
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item has its metadata read from its URI by a stream task.
                        StreamMetadataTask task = new StreamMetadataTask(trackInfoListener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item, for example after recreation without one, the progress
                // dialog is simply removed.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        // The go-to-current item is visible only when the service holds this playlist and it has a
        // current index; supportInvalidateOptionsMenu in the service connection reruns this check.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;
            if ((this.playlist != null) && (this.audioService != null)) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if ((samePlaylist) && (currentIndex != -1)) {
                    visible = true;
                }
            }
            menuItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Request codes 1 to 3 come from requestRingtonePermission, where they equal the ringtone
        // type argument; a first result of 0 counts as granted.
        switch (requestCode) {
            case 1:
                if ((results.length > 0) && (results[0] == 0)) {
                    setAsRingtone(this.pendingPermissionItem, 1);
                }
                break;
            case 2:
                if ((results.length > 0) && (results[0] == 0)) {
                    setAsRingtone(this.pendingPermissionItem, 2);
                }
                break;
            case 3:
                if ((results.length > 0) && (results[0] == 0)) {
                    // Request 3 maps to type 4, which ringtoneTypeLabel labels as the alarm sound.
                    setAsRingtone(this.pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
        }
        // The pending pair is cleared after any result, granted or not, including codes handed to
        // the superclass.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: an EXPANDED status reruns the expansion, a SAVED status
        // reloads the saved file with a one-day max age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast11101_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Flags that the activity is being recreated for a configuration change; onPause resets
        // it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is in flight, so a restored null means no
        // fetch to resume.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog only while it is open; otherwise the last
        // stored offset is saved.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }


        // These keys must stay in step with the reads in onCreate.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // Saving the deferred-progress flag lets a recreated activity restart the refresh
        // animation once its menu exists.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();


        // Read on every start so a preference change takes effect when the user returns.
        this.audioPlayerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound, not started; the starting flag blocks a second bind until
        // the connection or onStop resets it.
        if ((!this.audioServiceBound) && (!this.audioServiceStarting)) {
            this.audioServiceStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, this.audioServiceConnection, 1);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it.
        if ((!this.audioCacheBound) && (!this.audioCacheStarting)) {
            this.audioCacheStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, this.cacheServiceConnection, 65);
        } else if ((this.audioCacheBound) && (this.audioCacheService != null)) {
            this.audioCacheService.setActiveFile("audio_cache.dat");
            this.audioCacheService.preloadFile("Podcast11101_cache.dat");
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them, so each start registers exactly once. All go through the local broadcast
        // manager, so only broadcasts sent within this app arrive.
        if (this.audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }


    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding, which
        // would write the file anyway.
        if ((this.playlistExpandable) && (!Podcast11101_PlaylistManager.isSavingOrExpanding(this))) {

            savePlaylist();
        }

        // Cancelling stops the sync loop at its next check before the cache service is unbound.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding leaves audioService set; onDestroy drops that reference.
        if (this.audioServiceBound) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceStarting = false;
        }

        // The adapter stops reading cache records before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // Asks the cache service to save its records while the reference is still available.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);

        if (this.audioCacheBound) {
            unbindService(this.cacheServiceConnection);
            this.audioCacheBound = false;
            this.audioCacheStarting = false;
            this.audioCacheService = null;
        }
        // Unregistering here pairs with the registration in onStart; nulling the fields lets the
        // next start register fresh receivers.
        if (this.audioCacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The title view is found again lazily by setStatusText; clearing the refresh progress
        // also clears its deferred flag.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }


    /**
     * Background reconciliation of each playlist item's cache record with storage and with the
     * live playback state. doInBackground walks the playlist, corrects records through the cache
     * service and returns whether anything changed; onPostExecute redraws the list only for a true
     * result on a task that was not cancelled.
     */
    final class PlaylistCacheSyncTask
            extends AsyncTask {
        PlaylistCacheSyncTask() {
        }


        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The cache service is read once into a local, so the loop keeps one reference even if
            // onStop clears the field meanwhile.
            AudioCacheService cacheService = Podcast11101.this.audioCacheService;
            if ((Podcast11101.this.playlist != null) && (cacheService != null)) {
                // Storage and download availability are read once per run and reused for every
                // item.
                boolean sdCardMounted = StorageUtils.isExternalStorageAvailable();
                boolean allowDownloads = StorageUtils.isDownloadAllowed();
                if (Podcast11101.this.audioService != null) {
                    boolean isSamePlaylist = Podcast11101.this.playlist.isSamePlaylist(Podcast11101.this.audioService.getPlaylist());
                    // Outside this playlist the current track is a placeholder item, so no row is
                    // treated as current.
                    AudioItem currentTrack = isSamePlaylist ? Podcast11101.this.audioService.getCurrentItem() : AudioItem.empty();

                    int count = Podcast11101.this.playlist.size();
                    // Cancellation from onStop is checked before each item, so a long playlist
                    // stops early.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = Podcast11101.this.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrack);


                            if (cacheService.hasCacheItem(uri)) {

                                CacheItem snapshot = cacheService.getCacheItem(uri);
                                // A keep-on-disk record loses that flag when storage is unmounted
                                // or its file is missing; a DOWNLOADED record without the flag
                                // gains it when the file exists and drops back to NONE when it
                                // does not.
                                if (snapshot.keepOnDisk) {

                                    boolean fileIsAvailable = (sdCardMounted) && (Podcast11101.this.isCacheFileAvailable(cacheService, snapshot.fileName));
                                    if (!fileIsAvailable) {

                                        cacheService.setKeepOnDisk(uri, false);
                                        changed = true;
                                    }
                                } else if (snapshot.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsAvailable = (sdCardMounted) && (Podcast11101.this.isCacheFileAvailable(cacheService, snapshot.fileName));
                                    if (fileIsAvailable) {

                                        cacheService.setKeepOnDisk(uri, true);
                                    } else {

                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }


                                CacheItem.CacheState state = snapshot.state;
                                // Queued downloads restart when downloads are allowed and the item
                                // is downloadable and not live; a PLAYING or STREAMING record on
                                // any row other than the service's current track is set to
                                // STOPPED.
                                if ((allowDownloads) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {


                                    if ((!isSamePlaylist) || (!isCurrent)) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }


                            // The current track's record is overwritten from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and left as
                            // is when stopped.
                            if ((isSamePlaylist) && (isCurrent)) {
                                if (Podcast11101.this.audioService.isPlaying()) {
                                    if (Podcast11101.this.audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (Podcast11101.this.audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playback states and
                    // queued downloads are left alone.
                    int count = Podcast11101.this.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = Podcast11101.this.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;


                            if (cacheService.hasCacheItem(uri)) {
                                CacheItem snapshot = cacheService.getCacheItem(uri);
                                boolean fileIsAvailable;
                                if (snapshot.keepOnDisk) {

                                    fileIsAvailable = (sdCardMounted) && (Podcast11101.this.isCacheFileAvailable(cacheService, snapshot.fileName));
                                    if (!fileIsAvailable) {

                                        cacheService.setKeepOnDisk(uri, false);
                                        changed = true;
                                    }
                                } else if (snapshot.state == CacheItem.CacheState.DOWNLOADED) {

                                    fileIsAvailable = (sdCardMounted) && (Podcast11101.this.isCacheFileAvailable(cacheService, snapshot.fileName));
                                    if (fileIsAvailable) {

                                        cacheService.setKeepOnDisk(uri, true);
                                    } else {

                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {

                if (Podcast11101.this.playlist != null) {
                    AudioCacheService cache = Podcast11101.this.audioCacheService;
                }
            }

            // Autoboxed into a Boolean, which onPostExecute unboxes.
            return changed;
        }


        @Override
        protected final void onCancelled() {
        }


        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task leaves the list untouched.
            if (!isCancelled()) {

                if ((changed.booleanValue()) && (Podcast11101.this.recyclerView != null)) {
                    RecyclerView.Adapter adapter = Podcast11101.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the cast assumes the bound service is
            // the AudioService.
            Podcast11101.this.audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();

            Podcast11101.this.audioServiceBound = true;


            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this activity's list; when it
                // holds the same playlist, the activity adopts the service's instance so both
                // share one current index and state, and any other playlist is left playing.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else {
                    boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);
                    if (samePlaylist) {
                        playlist = audioPlaylist;

                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }


                // Syncs cache records now that playback state is available.
                runCacheSync();

                // A track requested by the launching intent is played once and cleared; otherwise
                // a pending autoplay starts track 0.
                if (autoPlayTrack >= 0) {
                    startPlayback(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {

                    startPlayback(0);

                    autoPlayPending = false;
                }
            }

            // Reruns onPrepareOptionsMenu so the go-to-current item reflects the connected
            // service.
            Podcast11101.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            Podcast11101.this.audioServiceBound = false;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11101_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the cache service; the cast assumes the bound
            // service is the AudioCacheService.
            Podcast11101.this.audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();

            Podcast11101.this.audioCacheBound = true;

            // Selects the active cache file and preloads this activity's own file; the LOADED
            // broadcast for either name triggers another sync in the cache receiver.
            Podcast11101.this.audioCacheService.setActiveFile("audio_cache.dat");

            Podcast11101.this.audioCacheService.preloadFile("Podcast11101_cache.dat");

            // Turns cache use on for the service when it is playing this playlist.
            if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                audioService.setUseCache(true);
            }

            // Rows can now show cache state, then records are synced.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            runCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter is detached so rows stop reading cache records from a gone service.
            Podcast11101.this.audioCacheBound = false;
            itemSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen is reachable under the material key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Cache status changes only need the rows redrawn.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast11101.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                boolean isForPlaylist = false;
                if ((!isForPlaylist) && (fromUri != null) && (fromUri.length() > 0) && (Podcast11101.this.playlist != null)) {
                    int foundIndex = Podcast11101.this.playlist.indexOfUri(fromUri);
                    isForPlaylist = foundIndex != -1;
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

                boolean isForPlaylist = false;
                if ((!isForPlaylist) && (fromUri != null) && (fromUri.length() > 0) && (Podcast11101.this.playlist != null)) {
                    int foundIndex = Podcast11101.this.playlist.indexOfUri(fromUri);
                    isForPlaylist = foundIndex != -1;
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

                boolean isForPlaylist = false;
                // A deletion toast appears only when the deleted URI belongs to this playlist.
                if ((!isForPlaylist) && (fromUri != null) && (fromUri.length() > 0) && (Podcast11101.this.playlist != null) &&
                        (Podcast11101.this.playlist.indexOfUri(fromUri) != -1)) {
                    isForPlaylist = true;
                }
                if (isForPlaylist) {

                    Toast.makeText(Podcast11101.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {

                // Only LOADED broadcasts for the two cache files this activity uses trigger a sync
                // and redraw.
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (fileName != null) {
                    boolean hasCache = (fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast11101_cache.dat"));
                    if (hasCache) {

                        runCacheSync();

                        RecyclerView.Adapter adapter = Podcast11101.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors are shown as a long toast when the message is non-empty.
                String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if ((error != null) && (error.length() > 0)) {
                    Toast.makeText(Podcast11101.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            // Broadcasts are ignored unless the service holds this playlist, which includes its
            // errors.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Any state change redraws the rows so play and pause marks update.
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = Podcast11101.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates move the seek bar and the time label, and are skipped when no
                // seek bar is attached.
                if (Podcast11101.this.seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    Podcast11101.this.seekBar.setProgress(seekPos);

                    setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {

                // Errors become the status text, which is also saved across recreation.
                String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }


    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // For a loaded playlist, the activity decides whether the service should take it over:
            // true when the service has no playlist or holds the same one as the old local list.
            if ("com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlayingThisPlaylist = (Podcast11101.this.audioService != null) && ((Podcast11101.this.audioService.getPlaylist() == null) || (Podcast11101.this.audioService.getPlaylist().isSamePlaylist(Podcast11101.this.playlist)));

                // Both modes are captured before the playlist field is replaced, because
                // getPlayMode reads the current playlist.
                Playlist.RepeatMode presetRepeatMode = Podcast11101.this.playlist != null ? Podcast11101.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode presetShuffleMode = Podcast11101.this.getPlayMode();


                Playlist loadedPlaylist = Podcast11101_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    Podcast11101.this.playlist = loadedPlaylist;
                    // A loaded playlist comes back with the activity's repeat and shuffle modes,
                    // whatever was stored with it.
                    Podcast11101.this.playlist.repeatMode = presetRepeatMode;
                    Podcast11101.this.playlist.shuffleMode = presetShuffleMode;

                    // The service's current track and state are copied into the new list before
                    // the adapter shows it, and the result is written back to the saved file.
                    Podcast11101.this.syncPlaylistWithService(Podcast11101.this.playlist);

                    Podcast11101.this.updateAdapter();
                    savePlaylist();

                    if (wasPlayingThisPlaylist) {
                        Podcast11101.this.audioService.setPlaylist(Podcast11101.this.playlist);
                        Podcast11101.this.audioService.playerType = 2;
                    }

                    Podcast11101.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, but without a save here, since the
                // expand intent asked the manager to save after expanding; the refresh progress
                // stops either way.
                boolean wasPlayingThisPlaylist = (Podcast11101.this.audioService != null) && ((Podcast11101.this.audioService.getPlaylist() == null) || (Podcast11101.this.audioService.getPlaylist().isSamePlaylist(Podcast11101.this.playlist)));

                Playlist.RepeatMode presetRepeatMode = Podcast11101.this.playlist != null ? Podcast11101.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode presetShuffleMode = Podcast11101.this.getPlayMode();

                Playlist expandedPlaylist = Podcast11101_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    Podcast11101.this.playlist = expandedPlaylist;
                    Podcast11101.this.playlist.repeatMode = presetRepeatMode;
                    Podcast11101.this.playlist.shuffleMode = presetShuffleMode;

                    Podcast11101.this.syncPlaylistWithService(Podcast11101.this.playlist);

                    Podcast11101.this.updateAdapter();

                    if (wasPlayingThisPlaylist) {
                        Podcast11101.this.audioService.setPlaylist(Podcast11101.this.playlist);
                        Podcast11101.this.audioService.playerType = 2;
                    }

                    Podcast11101.this.supportInvalidateOptionsMenu();
                }

                Podcast11101.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is converted with Enum.valueOf, which throws for a name that is
                // not a PlaylistStatus; only ERROR_EXPANDING stops the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Podcast11101.this.stopRefreshAnimation();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the stored theme color unchanged.
        if (color != -1) {
            this.themeColor = color;
        }
    }

    // Without a refresh item yet, remember to start the progress once it exists
    private void startRefreshAnimation() {
        // Once the progress is showing the deferred flag is cleared, so onCreateOptionsMenu does
        // not start it again.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a menu created later does not restart a finished
     * refresh.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Returns podcast_event, the lower-cased activity type followed by the suffix.
     */
    private static final String getAnalyticsEventName() {
        String eventZeroName = "Podcast".toLowerCase();
        return eventZeroName + "_event";
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the max age; the result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.action.LOAD", null, this, Podcast11101_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11101_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts an expansion: a playlist with the usual id and modes but no tracks goes into the
     * shared slot, the resource array ids travel in the intent, and the manager is asked to save
     * after expanding; the result arrives as PLAYLIST_EXPANDED or an ERROR status.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast11101_PlaylistManager.class);

        Playlist.PlaylistBuilder backendBuilder = new Playlist.PlaylistBuilder(this);
        backendBuilder.id = "Podcast11101/podcast_playlist_11";
        backendBuilder.source = Playlist.PlaylistSource.MANUAL;
        backendBuilder.shuffleMode = getPlayMode();
        backendBuilder.repeatMode = Playlist.RepeatMode.OFF;


        backendBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11101_Episode";

        Playlist backendPlaylist = backendBuilder.build();
        // The slot must be filled before the service starts, since the intent itself carries no
        // playlist.
        Podcast11101_PlaylistManager.setSharedPlaylist(backendPlaylist);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11101_track_files);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11101_track_titles);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11101_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11101_track_types);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11101_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows progress now, or defers it until the refresh menu item exists.
        startRefreshAnimation();
    }

    private void restoreScrollPosition() {
        // Reads the index written by saveListState from the activity's own preferences, defaulting
        // to row 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first fully visible row; -1, for example when no row is fully visible, is
            // stored as 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    // The playlist's state name and current index are saved next to the scroll
                    // index.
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
     * The mode comes from the playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode thePlayMode = null;
        if (thePlayMode != null) {
            return thePlayMode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void savePlaylist() {
        // The playlist goes through the shared slot before the save starts, since the intent
        // carries only the file name.
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.action.SAVE", null, this, Podcast11101_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11101_playlist.json");
        Podcast11101_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored. The playlist goes through the shared slot and the launch
     * goes through AdLoader.
     */
    @Override
    public final void onEpisodeClick(final int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast11101_Episode.class);
        intent.addFlags(67108864);
        intent.putExtra("TRACK_INDEX", position);
        Podcast11101_PlaylistManager.setSharedPlaylist(playlist);

        AdLoader.showInterstitial(Podcast11101.this, new ActivityLauncher(Podcast11101.this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Without a playlist no menu entries are added; invalid positions get none either.
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Every entry except share needs the cache service.
            if (audioCacheService != null) {
                boolean isCurrentUri = false;
                if (item != null) {
                    // True for a downloadable, non-local item that has no cached copy yet; such
                    // items get the download, cancel and stream entries.
                    isCurrentUri = (item.isDownloadable()) && (!item.isLocalFile()) && (!audioCacheService.isCacheAvailable(item.uri));
                }
                boolean mayRingtone;
                if (isCurrentUri) {

                    // Download entries appear when downloads are enabled and the item is not
                    // queued, downloading, downloaded or playing; download-and-play is
                    // additionally hidden while it streams.
                    if (downloadEnabled) {
                        String uri = item.uri;
                        if (audioCacheService == null) {
                            mayRingtone = false;
                        } else {
                            CacheItem.CacheState state = audioCacheService.getState(uri);
                            boolean inactive = (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
                            mayRingtone = inactive;
                        }
                        if (mayRingtone) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    if (audioCacheService == null) {
                        mayRingtone = false;
                    } else {
                        // Cancel is offered only while the item is downloading.
                        mayRingtone = audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
                    }
                    if (mayRingtone) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    uri = item.uri;
                    boolean inactive;
                    if (audioCacheService == null) {
                        inactive = false;
                    } else {
                        CacheItem.CacheState state = audioCacheService.getState(uri);
                        // Stream is offered unless the item is streaming, downloading, downloaded
                        // or playing.
                        inactive = (state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
                    }
                    if (inactive) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isSamePlaylist = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isCurrentTrack = (isSamePlaylist) && (playlist.isCurrentIndex(position));
                    // isCurrentTrack requires a non-null service, so the service calls below
                    // cannot see null. Pause needs the current track to be playing; stop needs it
                    // playing or paused; rewind needs a position above 0, and a non-current item
                    // gets rewind when its saved progress is above 0.
                    if ((isCurrentTrack) && (audioService.isPlaying())) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if ((isCurrentTrack) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        int currentPosition = audioService != null ? audioService.getPosition() : 0;
                        if (currentPosition > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {

                    // Local or cached items use the playlist's own state instead of querying the
                    // service.
                    boolean isSamePlaylist = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));

                    boolean isCurrentTrack = (isSamePlaylist) && (playlist.isCurrentIndex(position));
                    AudioService.PlaybackState playbackState = playlist.state;
                    // Play is offered unless this is the current track in the Playing state.
                    if ((!isCurrentTrack) || (playbackState != AudioService.PlaybackState.Playing)) {

                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Pause appears while Playing or Preparing; stop appears in any state but
                        // Stopped.
                        if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        int currentPosition = audioService != null ? audioService.getPosition() : 0;
                        if (currentPosition > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when a cached copy exists.
                    if ((item != null) && (audioCacheService.isCacheAvailable(item.uri))) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid position, even without the cache service.
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Wraps the play intent in a service pending intent, used as the autoplay action of a
     * download; the caller's request code keeps it separate from other pending intents.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent resultIntent = buildPlayIntent(context, playlist, trackIndex, title);


        PendingIntent resultPendingIntent = PendingIntent.getService(context, requestCode, resultIntent, 0);

        return resultPendingIntent;
    }

    /**
     * Builds a play intent for the audio service carrying the track index, playlist id, the
     * manager's action prefix and, when non-empty, the title.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast11101_PlaylistManager.getActionPrefix());
        if ((title != null) && (!title.isEmpty())) {
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
        }
        // A pending intent for the manager's load of the saved playlist file travels inside the
        // play intent; it gets its own request code.
        Intent intent2 = Podcast11101_PlaylistManager.createLoadIntent(context, "Podcast11101_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), intent2, 0);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds the listening-to share text. With a title and extra data it yields title (artist,
     * album, date) and the URI; for example title T, artist A and album B give T (A, B) U. With
     * only a title it gives the title, a space and the URI; with no title, just the URI.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;

                boolean hasValidArtist = (artist != null) && (artist.length() > 0);
                boolean hasValidAlbum = (album != null) && (album.length() > 0);
                boolean hasValidDate = (date != null) && (date.length() > 0);
                // The parenthesis is added only when at least one of artist, album or date is
                // non-empty; the date is parsed and formatted as an abbreviated local date.
                if ((hasValidArtist) || (hasValidAlbum) || (hasValidDate)) {
                    shareText = title + " (";
                    if (hasValidArtist) {
                        shareText = shareText + artist;
                        if (hasValidAlbum) {
                            shareText = shareText + ", " + album;
                        }
                        if (hasValidDate) {
                            Date parsedDate = DateParser.parse(date);
                            shareText = shareText + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasValidAlbum) {
                        shareText = shareText + album;
                        if (hasValidDate) {
                            Date parsedDate = DateParser.parse(date);
                            shareText = shareText + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasValidDate) {
                        Date parsedDate = DateParser.parse(date);
                        shareText = shareText + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    // The bracketed text replaces the title, so the line below appends the URI to
                    // it.
                    title = shareText + ")";
                }
                shareText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    shareText = audioItem.uri;
                }
            }
        }
        // The result is always wrapped in the listening-to string, even when the inner text is
        // empty.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Stores the pending request before the rationale, so onActivityResult can resume it after the
     * settings screen returns.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int index) {
        this.pendingPermissionRequest = ringtoneType;
        this.pendingPermissionItem = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showPermissionRationale wires both buttons to this one listener, so the which
                // code tells them apart: one case opens the write-settings screen for this package
                // with request 50, and the others clear the pending request.
                switch (which) {
                    case -2:

                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;

                        break;
                    case -1:

                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
                        startActivityForResult(intent, 50);
                        break;
                    default:

                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                }
            }
        };

        // Dismissing the dialog without a button also clears the pending request.
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        };

        showPermissionRationale(message, okHandler, cancelHandler);
    }

    /**
     * Both buttons share the same listener; the callers switch on the button code they receive.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dlgBuilder.setMessage(message);
        dlgBuilder.setPositiveButton(android.R.string.ok, listener);
        dlgBuilder.setNegativeButton(android.R.string.cancel, listener);
        dlgBuilder.setOnCancelListener(cancelListener);
        dlgBuilder.create().show();
    }

    /**
     * Stores the request, then asks for storage permission when it is missing; the permission
     * request code equals the ringtone type, which onRequestPermissionsResult maps to a
     * RingtoneManager type. With permission already held it sets the sound at once and clears the
     * pending pair.
     */
    private void requestRingtonePermission(final int ringtoneType, int index) {
        this.pendingPermissionRequest = ringtoneType;
        this.pendingPermissionItem = index;
        // A non-zero check result means the permission is not granted.
        boolean missingPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0;
        if (missingPermission)
        {

            // When the platform says a rationale should be shown, the request waits for the user's
            // choice in the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:

                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;

                                break;
                            case -1:

                                // The stored request, equal to the ringtone type, becomes the
                                // permission request code.
                                ActivityCompat.requestPermissions(Podcast11101.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;
                            default:

                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };

                showPermissionRationale(message, okHandler, cancelHandler);
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }

        // Types 1 to 3 map to the ringtone, notification and alarm sound types; for example 3 sets
        // the alarm sound.
        switch (ringtoneType) {
            case 1:
                int kind = RingtoneManager.TYPE_RINGTONE;
                setAsRingtone(index, kind);
                break;
            case 2:
                kind = RingtoneManager.TYPE_NOTIFICATION;
                setAsRingtone(index, kind);
                break;
            case 3:
                kind = RingtoneManager.TYPE_ALARM;
                setAsRingtone(index, kind);
        }


        this.pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * True for a non-null URL other than the last one whose stats fetch failed.
     */
    private boolean isNewHtml(String updatedHtml) {
        return (updatedHtml != null) && (!updatedHtml.equals(this.lastBadHtml));
    }

    /**
     * A cache file counts as available only with a bound service, a non-empty name and an existing
     * file at the path the service reports.
     */
    private boolean isCacheFileAvailable(AudioCacheService cacheService, String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && (new File(cacheService.getFilePath(fileName)).exists());
    }

    /**
     * Before API 23 write access needs no runtime grant, so this answers true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    // Drops the finished info request, so onDestroy does not cancel it.
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    // New info text is shown from its top.
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    // The info dialog is built anew by the next showDialog.
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Clears the request state at once, then posts the dialog swap to the main thread. With stats,
     * the title gets the current song below a blank line and the stats text lists online status,
     * listeners, peak, maximum and bitrate; without stats both fall back.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if ((stats != null) && (stats != ListenerStats.empty())) {
                        String newline = System.getProperty("line.separator");

                        // For example item title R and song S give R, a blank line, then S; an
                        // empty song title leaves just R.
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? audioItem.title + newline + newline + stats.getSongTitle() : audioItem.title;


                        // A non-zero status reads as online, zero as offline.
                        trackInfoShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +


                                newline +
                                getString(R.string.metadata_current_listeners, new Object[]{
                                        Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)}) +
                                newline +
                                getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(stats.peakListeners)}) +
                                newline +
                                getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(stats.maxListeners)}) +
                                newline +
                                getString(R.string.metadata_bitrate, new Object[]{
                                        Integer.valueOf(stats.bitrate)});
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so older values are not shown for a
                    // stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    trackInfoYear = "";
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service without any playlist
        // simply receives the new one.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's playlist differs from the local one, a service on a different
                // playlist keeps it and the method returns; otherwise the service's current track
                // is located in the new list.
                if (!audioPlaylist.matches(this.playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is reused only when its item matches the
                    // service's current item; otherwise the current item is searched in the new
                    // list by item and then by URI, for example after expansion shifted the rows.
                    int index = audioPlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(audioPlaylist.getItem(index), this.audioService.getCurrentItem()))) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so rows show the service's state.
                newPlaylist.state = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Creates the adapter on first use with the playlist, the cache service and the row layout;
     * later calls swap in the current playlist and, when bound, the cache service.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast11101);

            this.recyclerView.setAdapter(adapter);
        } else {

            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    playlistAdapter.setCache(this.audioCacheService);
                }
            }
        }

        // Restores the saved scroll row after the data is in place.
        restoreScrollPosition();

        if ((this.playlist != null) && (this.audioService != null)) {
            boolean samePlaylist;
            // Autoplay starts only when the service is stopped, or paused on another playlist; for
            // example a pause on this same playlist is left alone. The requested track is cleared
            // either way.
            if (this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
                    startPlayback(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {

                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {

                    startPlayback(0);
                }
            } else {
                // With no autoplay pending the pending flag is left untouched.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
     * phone radio for the ringtone type; each failure shows its own toast, and success hands the
     * item, folder and type to the ringtone service.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLiveStream()) {
                // The type label is included in the message, so type must be 1, 2 or 4.
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{ringtoneTypeLabel(type)}), Toast.LENGTH_LONG).show();
            } else {
                boolean hasPhoneRadio = hasPhoneRadio();
                if ((!hasPhoneRadio) && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{ringtoneTypeLabel(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps only types 1, 2 and 4; any other type throws IllegalArgumentException, so callers must
     * pass one of those three.
     */
    private String ringtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * True when the bound service holds this playlist, whether or not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        if ((this.audioService != null) && (this.playlist != null)) {
            return this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Starts a fresh sync; the field keeps the latest task for onStop to cancel.
     */
    private void runCacheSync() {
        this.cacheSyncTask = new PlaylistCacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Without a telephony manager this answers true; otherwise any phone type other than 0 counts
     * as a radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return (tm == null) || (tm.getPhoneType() != 0);
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Sets the playlist's current index, then plays through the service when the adapter has an
     * item at that index and the service is bound; otherwise only the index changes.
     */
    private void startPlayback(int index)
    {
        if ((this.playlist != null)) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;


            // Playback uses the cache for this playlist.
            this.audioService.setUseCache(true);



            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", index);
            // A saved progress of 0 or more is passed as the seek target, so playback resumes
            // where the cache service last recorded it.
            if (this.audioCacheService != null) {
                int seekTo = this.audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);

            // The title view is looked up again on next use.
            this.trackTitleView = null;
            // Binding again reconnects a service that is not bound, using the same play intent.
            if (!this.audioServiceBound) {
                this.audioServiceStarting = true;
                bindService(intent, this.audioServiceConnection, 1);
            }

        }
    }

    /**
     * Stores the text so it is saved across recreation, and writes it to the title view, found
     * lazily.
     */
    private void setStatusText(String text) {
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The time label is found on first use and cached for the blink and progress runnables.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Track requested by the launching intent; -1 means none. The service connection or
     * updateAdapter plays it and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Applies the mode to the service and playlist, each only when present, and saves its name
     * under REPEAT_MODE so it persists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // A toast appears only for a non-empty message; menu callers pass null, so their changes
        // are silent.
        if ((message != null) && (message.length() > 0) &&
                (message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
}
