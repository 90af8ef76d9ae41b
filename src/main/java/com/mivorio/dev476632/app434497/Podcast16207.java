/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads, ringtone
 * requests and track-info dialogs for it from one Android activity. The playlist is either built
 * directly in onCreate from four resource arrays or obtained from the playlist manager service,
 * which answers LOAD, EXPAND and SAVE requests with local broadcasts and passes lists through its
 * static current-playlist slot. onStart binds the audio service and the audio cache service and
 * registers four local receivers; onStop saves, cancels the cache sync task, unbinds both services
 * and unregisters the receivers, so those steps must stay paired. CacheSyncTask, started from both
 * service connections and on cache LOADED broadcasts, reconciles each episode's cache state with
 * files on disk and with what the audio service is playing. Row context-menu entries encode their
 * action in the group id and the track position in the item id, which onContextItemSelected
 * decodes back into actions.
 */
package com.mivorio.dev476632.app434497;

import android.Manifest;
import android.app.AlertDialog;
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
import android.graphics.Color;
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

/**
 * The activity is its own click listener for the transport buttons and also the adapter's
 * episode-click and context-menu listener, so the adapter is constructed with this three times in
 * refreshAdapter.
 */
public class Podcast16207 extends MivorioActivity
        implements View.OnClickListener, 
            PlaylistAdapter.EpisodeClickListener,
            PlaylistAdapter.ContextMenuListener
            {

    
    /**
     * Passed to AppUtils.getAppName when a share message has no track text; it starts at -1.
     */
    int sourceId = -1;
    
    /**
     * Set in onServiceConnected from the binder and set to null in onDestroy; almost every use
     * checks for null first, since the service may not be bound yet when menus, clicks or
     * broadcasts arrive.
     */
    private AudioService audioService;
    
    /**
     * Replaced whenever the playlist manager broadcasts a loaded or expanded list, built directly
     * in onCreate for non-expandable lists, or swapped for the audio service's own instance in
     * onServiceConnected when both describe the same list.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * user here.
     */
    static private ParentChecker parentChecker = new ParentChecker();
    
    // Play mode for streaming/non-streaming
    private PlayMode streamType = PlayMode.STREAM;
    
    /*
     *  Ringtones
     */ 
    
    private int pendingRingtoneType = -1;
    /**
     * Paired with pendingRingtoneType: both hold a ringtone request while a permission dialog or
     * the system settings screen is open, and -1 in either means no request is waiting.
     */
    private int pendingTrackIndex = -1;
    
    /**
     * Static switch read by onCreateItemContextMenu; while true, the download entries (groups 11
     * and 12) may be offered for uncached remote episodes.
     */
    static private boolean downloadOptionsEnabled = true;
    
    /*
     *  Track info
     */
    
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of the info dialog: showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved across recreation, and a restored non-null
     * value makes onCreate request the playlist with a maximum age of 0 instead of a day.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch in progress for the info dialog, kept so that cancelling the progress dialog or
     * onDestroy can stop it with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml; a live stream whose uri equals this value skips the remote fetch and
     * shows its info without listener stats. Being volatile, a write from any thread is seen by
     * the UI thread that reads it.
     */
    volatile String lastBadHtml;
    
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. Passed as the maximum age of a playlist load on
     * an ordinary start and on restart after a save; onCreate passes 0 instead when it restores a
     * pending info request or an open info dialog.
     */
    private static final long DAY_MS = 86400000L;
    
    /**
     * Wraps the play intent as a service PendingIntent. Callers pass a fresh code from
     * RequestCodes.next(), because Android treats PendingIntents with equal request codes and
     * equal intents as the same one, ignoring extras, so reusing a code would replace an earlier
     * download's autoplay target.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
                                                 int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }
    
    /**
     * Builds the PLAY action for AudioService with the track index and player type 2; the playlist
     * id is added only for a non-null playlist and the title only when it is non-empty, so the
     * service sees a missing extra rather than an empty one.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast16207_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
        }
        // Lets the audio service reload this playlist if it is no longer in memory
        Intent loadIntent = Podcast16207_PlaylistManager.createLoadIntent(context, "Podcast16207_playlist.json");
        // The nested load PendingIntent takes its own code from RequestCodes.next(), so it cannot
        // match and overwrite the outer play PendingIntent or one made by an earlier call.
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }
    
    /**
     * Lower-cases the activity type, giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }
    
    /**
     * Null yields false, so a live stream without a uri skips the remote fetch in onPrepareDialog
     * and is shown with empty stats.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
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
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Clears the task and pending item first, so a recreation from here on saves no pending item
     * and does not restart the fetch. The dialog work is posted to the handler created on the UI
     * thread, so showDialog and removeDialog run there whichever thread reports the result.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Make sure we're not still showing the "Getting track info..."
                    // dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    
                    /*
                     * And now create a new dialog box which will contain the 
                     * track info:
                     */
                    
                    String strStatistics = "";
                    
                    if (stats == null || stats == ListenerStats.empty()) {
                        // Could not get listener stats - use track info only.
                        trackInfoTitle = item.title;
                    } else {
                        // With a "\n" separator, item title "Show" and song "Live set" become
                        // "Show\n\nLive set", a blank line between them.
                        String crlf = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + crlf + crlf + stats.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five lines of stats: online when status is non-zero, otherwise offline;
                        // then current and unique listeners, peak, maximum and bitrate, each
                        // through its formatted string resource.
                        strStatistics = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                        getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + crlf +
                                        getString(R.string.metadata_peak_listeners, stats.peakListeners) + crlf +
                                        getString(R.string.metadata_max_listeners, stats.maxListeners) + crlf +
                                        getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    
                    trackInfoShoutcast = strStatistics;
                    // Artist, album and year are cleared so onPrepareDialog hides those three
                    // sections; only title, stats and description can show through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Records the request before asking, because a permission result arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. The context code (1 ringtone, 2
     * notification, 3 alarm) is also the permission request code, which that callback switches on.
     */
    private void checkStoragePermissionAndSetRingtone(int ringtoneType, int trackIndex) {

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        int permStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permStorage != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Provide an additional rationale to the user. This would happen if the user
                // denied the permission most recently, but didn't check "Don't ask again".
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // One listener serves both buttons of the rationale dialog, so it
                            // branches on which: positive repeats the permission request with the
                            // pending type as request code, and any other button drops the pending
                            // request.
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast16207.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User rejected first part of permission request.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User rejected first part of permission request.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

        } else {
            // Have storage permission: go ahead and set ringtone
            switch (ringtoneType) {
                // Context codes map to setRingtone codes 1→1, 2→2, 3→4; any other value sets
                // nothing, but the pending request is still cleared below.
                case 1: // ringtone
                    setRingtone(trackIndex, 1);
                    break;
                case 2: // notification sound
                    setRingtone(trackIndex, 2);
                    break;
                case 3: // alarm sound
                    setRingtone(trackIndex, 4);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Attaches pl to both buttons, so the listener must tell them apart by the which argument;
     * clListener covers back-press and outside-touch cancels, which call neither button.
     */
    private void showPermissionRationale(String prompt, DialogInterface.OnClickListener pl,
                                 DialogInterface.OnCancelListener clListener) {
        
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, pl)
                .setNegativeButton(android.R.string.cancel, pl)
                .setOnCancelListener(clListener)
                .create()
                .show();
    }

    
    /*
     * 
     * Playlist
     * 
     */
    
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Set in onCreate; receivers, service callbacks and click handlers read
     * recyclerView.getAdapter() directly, relying on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the menu keeps its refresh item, that is when refreshNeeded was true at
     * the last onCreateOptionsMenu; startRefreshIndicator falls back to refreshProgressActive
     * while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means "start the refresh spinner once the menu item exists"; saved and restored with the
     * instance so a spinner survives rotation.
     */
    private boolean refreshProgressActive;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean refreshNeeded;
    
    /**
     * Asks the manager service to load the saved json playlist, subject to the maximum age in
     * milliseconds; the outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.mivorio.dev476632.app434497.Podcast16207.PlaylistManager.action.LOAD", null, this, Podcast16207_PlaylistManager.class
        );
        
        String filename = "Podcast16207_playlist.json";
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
    
    /**
     * Expands the playlist from the resource arrays: an empty playlist built with the current
     * shuffle mode and repeat off is published through the manager's static slot, then an EXPAND
     * request naming the four arrays and the json file, with save-after-expanding set, goes to the
     * manager. The spinner started here is stopped by the PLAYLIST_EXPANDED or expanding-error
     * broadcast.
     */
    private void loadPlaylistFromResources() {
        
        Intent intent = new Intent(
                "com.mivorio.dev476632.app434497.Podcast16207.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16207_PlaylistManager.class
            );
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Podcast16207/podcast_playlist_31";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16207_Episode";
        
        Playlist expandablePlaylist = playlistBuilder.build();
        // Published before startService, so the list is already in the manager's slot when the
        // EXPAND request is sent.
        Podcast16207_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
        
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast16207_track_files);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast16207_track_titles);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast16207_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast16207_track_types);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME",
                    "Podcast16207_playlist.json");
        intent.putExtra(
                    "com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true
            );
        startService(intent);
        startRefreshIndicator();
    }
    
    /**
     * Without a list view nothing happens. The first call creates the adapter from playlist and
     * cache; later calls swap both into the existing adapter. The saved scroll position is
     * reapplied, then a pending auto-play runs only if the service is bound.
     */
    private void refreshAdapter() {
    	
        if (recyclerView == null) return;
        
        /*
         * Get the current adapter.  If the current one is null, we
         * create a new adapter and initialize it and assign it to the
         * list view. 
         */
        
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast16207);
            recyclerView.setAdapter(playlistAdapter);
        } else {
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCache(cacheService);
        	}
        }
        
        restoreScrollPosition();

	// An explicit track wins over autoPlayPending. Playback starts only when the service is
	// stopped, or paused on another playlist, so a paused episode of this list is not restarted.
	// Example: launched with AutoPlayTrack 3 and a stopped service, track 3 plays and
	// autoPlayTrack drops to -1, so the next refresh does not replay it.
	if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist))
                        playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist))
                        playTrack(0);
            } else
                return;
            autoPlayPending = false;
        }
    }
    
    /**
     * Resolution order: the activity's playlist, then the bound service, then SEQUENTIAL when
     * neither is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Updates only the playlist, unlike setRepeatMode, which also updates the service and
     * preferences. A null or empty message shows nothing; one Toast is reused so quick taps
     * replace its text instead of stacking toasts.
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
     * Reads "listIndex" from this activity's private preferences; with nothing saved the list goes
     * to position 0, the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisible);
        }
    }
    
    /**
     * LinearLayoutManager returns -1 when no row is completely visible, such as an empty list or a
     * row taller than the screen, and that is stored as 0. The playlist's state name and current
     * index are written alongside; commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    
    /*
     * 
     * AUDIO SERVICE
     * 
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        /**
         * Drops every broadcast unless the bound service is playing this activity's playlist, so
         * another screen's playback cannot move this seek bar or redraw these rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;
            
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                @SuppressWarnings("unused")
                String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                @SuppressWarnings("unused")
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Without the extra the position reads as 0 and the bar returns to the start.
                    int pos = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(pos);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(pos));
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
            
            // The error text replaces the track title line through setStatusText, which also keeps
            // it for onSaveInstanceState.
            if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
            	String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }
    
    /**
     * False while the service is unbound or no playlist is loaded, which lets callers test
     * audioService through this check alone.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isOurs = false;
        if (audioService == null || playlist == null)
            return false;
        isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
        return isOurs;
    }
    
    /**
     * serviceBinding is set the moment bindService is called, so onStart does not bind twice
     * before onServiceConnected sets serviceBound; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    /**
     * Reconciles playlists once the audio service connects. If the service holds a non-empty list
     * equal to ours, the activity adopts the service's instance so both share the current index
     * and state; if the service is empty it receives ours; a different non-empty list is left
     * playing. Cache sync and any pending auto-play follow.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, 
                            IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // get() can return null, and the playlist check below then skips everything but the
            // menu refresh.
            audioService = (AudioService) binder.serviceReference.get();
            
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.isSamePlaylist(current)) {
                        // The AudioService playlist has a valid playlist, which matches ours; use it
                        playlist = current;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        
                        // Update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) 
                            adapter.setPlaylist(current);
                    }
                } else {
                    // The AudioService playlist is empty.
                    // Assign our own playlist, and make sure
                    // we set the playback enabled flag
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true); 
                }
                
                // Resyncs cache states now that playback state can be compared.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();
                
                // Auto-play runs here when the service connected after refreshAdapter, whose own
                // auto-play check needs the service; both paths reset the flags so a track plays
                // once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);  // plays from beginning
                    autoPlayPending = false;
                }
            }
            
            // Rebuilds the menu so goto_current_track can become visible through
            // onPrepareOptionsMenu.
            supportInvalidateOptionsMenu();
        }

        // Android calls this only when the service is lost unexpectedly, not on unbindService;
        // ordinary clean-up happens in onStop.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    /**
     * Sets the current index first so rows highlight the chosen track, even when no item can be
     * found or the service is unbound. With both present it pushes the playlist to the service and
     * starts the play action, resuming from the cache's saved progress when that is 0 or more.
     */
    private void playTrack(int trackIndex) {
        
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast16207.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
            
            // Resume from the saved position, if there is one
            if (cacheService != null) {
                int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0)
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
            }
            startService(intent);
            // Forces setStatusText to look the view up again.
            trackTitleView = null;
            // The service was started above, so binding here only attaches this activity; it stays
            // running after onStop unbinds, as started services do.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * Keeps the text for onSaveInstanceState even when the view cannot be found, looking the view
     * up lazily.
     */
    private void setStatusText(String s) {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Produces "title (artist, album, date) uri", leaving out empty parts and the brackets when
     * all three are empty, and wraps the result in the listening_to string. Example: title "Ep 1",
     * album "B", no artist or date, uri "u" gives "Ep 1 (B) u". Without a title only the uri is
     * used; a null item yields listening_to of an empty string.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        
        if (item == null)
            return getString(R.string.listening_to, s);
        
        if (item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String date = item.date;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasDate = (date != null && date.length() > 0);
            
            s = item.title;
            if (hasArtist || hasAlbum || hasDate) {
                s += " (";
                if (hasArtist) {
                    s += artist;
                    if (hasAlbum)
                        s += ", " + album;
                    // Each date is parsed by DateParser and formatted with abbreviated names and
                    // the date only, without the time.
                    if (hasDate)
                        s += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                } else if (hasAlbum) {
                    s += album;
                    if (hasDate)
                        s += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                } else if (hasDate) {
                    s += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                }    
                s += ")";
            }
            
            if (s.length() > 0)
                s += " ";
            s += item.uri;
            
        } else if (item.uri != null && item.uri.length() > 0) {
            s = item.uri;
        }

        return getString(R.string.listening_to, s);
    }
    
    /*
     * 
     * CACHE SERVICE
     * 
     */
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        /**
         * Unlike the audio receiver, this one does not check which playlist is playing: status
         * changes redraw rows, a deletion toasts only for an episode of this playlist, a load of
         * either cache file starts a new sync and redraw, and errors with text become a long
         * toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
	            return;

            } 
            
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            		"com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	return;
            }
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
            	
        		String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
            		// indexOfUri returns -1 for files of other playlists, so deleting those shows
            		// no toast here.
            		if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
            			Toast.makeText(Podcast16207.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            		}
            	}
            	return;
            }
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {

            	String file = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
            	// These two names are the active and preloaded files chosen in
            	// cacheServiceConnection and onStart; loads of other cache files are ignored.
            	if (file != null && (file.equals("audio_cache.dat") || file.equals("Podcast16207_cache.dat"))) {
            		cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
            	}
                return;
            }
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                return;
            }
            
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
            	String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
            	if (errorMessage != null && errorMessage.length() > 0)
            		Toast.makeText(Podcast16207.this, errorMessage, Toast.LENGTH_LONG).show();
            	return;
            }
        }
    }

    /**
     * cacheStarting marks a start-and-bind in flight so onStart does not repeat it before the
     * connection arrives; onStop clears all three.
     */
    private boolean cacheBound;
    private boolean cacheStarting;
    private AudioCacheService cacheService;
    
    /**
     * Replaced on each start; onStop cancels the instance held here.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Reconciles each episode's cache entry with the disk and with playback in the background,
     * returning true when any state changed; onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        
        public CacheSyncTask() {}
        
        @Override
        protected Boolean doInBackground(Void... args) {
            
            boolean cacheChanged = false;
            // Copies the fields into locals, so the whole pass works on one instance even if
            // onStop sets the fields to null meanwhile.
            final AudioCacheService cacheService = Podcast16207.this.cacheService;
            final AudioService audioService = Podcast16207.this.audioService;
            
            if (playlist == null || cacheService == null) {
                return cacheChanged;
            }
            
            boolean mountedReadable = StorageUtils.isExternalStorageAvailable();
            boolean autoDownload = StorageUtils.isDownloadAllowed();
            
            // Let's check if we are playing this playlist
            boolean playingThisPlaylist = false;
            // AudioItem.empty() is used instead of null, so isSameAs below always has an item to
            // compare with.
            AudioItem currentItem = AudioItem.empty();
             if (audioService != null) {
            	 playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                 currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
             }

            int n = playlist.size();
            
            // Checking isCancelled on each step lets cancel(true) from onStop end the pass between
            // items.
            for (int ii = 0; ii < n && !isCancelled(); ++ii) {
                AudioItem item = playlist.getItem(ii);
                if (item == null)
                    continue;
                String uri = item.uri;
                boolean currentlyPlaying = audioService != null && item.isSameAs(currentItem);

                // Existing cache items which are DOWNLOADED
                if (cacheService.hasCacheItem(uri)) {
                    CacheItem cacheItem = cacheService.getCacheItem(uri);

                    /*
                     * Check that the file still exists, e.g. user may have
                     * deleted cached audio files from Settings->Apps or Application Manager
                     */
                    if (cacheItem.keepOnDisk) {
                        boolean utilized = (mountedReadable && cacheService != null
                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                && new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                        if (!utilized) {
                            cacheService.setKeepOnDisk(uri, false);
                            cacheChanged = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean hasFile = (mountedReadable && cacheService != null
                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                && new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                        if (hasFile) {
                            cacheService.setKeepOnDisk(uri, true);
                        } else {
                            cacheService.setState(uri, CacheItem.CacheState.NONE);
                        }
                        cacheChanged = true;
                    }

                    // Playback-related states are only synced while the audio service is bound
                    if (audioService != null) {
                        CacheItem.CacheState state = cacheItem.state;

                        // With automatic downloads allowed, queued downloadable episodes that are
                        // not live streams start downloading. A row still marked PLAYING or
                        // STREAMING is set to STOPPED unless it is the current item of this
                        // playlist in the service.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                                cacheService.startDownload(item.uri, false);
                        } else if ((state == CacheItem.CacheState.PLAYING 
                                || state == CacheItem.CacheState.STREAMING)
                                && (!playingThisPlaylist || !currentlyPlaying)){
                            cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                            cacheChanged = true;
                        }
                    }
                } 

                // Also, if this is currently playing, change the state to match
                if (playingThisPlaylist && currentlyPlaying) {
                    if (audioService.isPlaying()) {
                        if (audioService.isStreaming())
                            cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                        else
                            cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                        cacheChanged = true;
                    } else if (audioService.isPaused()) {
                        cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                        cacheChanged = true;
                    }
                }
            }
            
            return cacheChanged;
            }
        
        @Override
        protected void onPostExecute(Boolean result) {
            if (isCancelled())
                return;
            if (result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        
        @Override
        protected void onCancelled() {
            
        }
    }
    
    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is open; it is saved, so a recreated activity shows the dialog
     * again, and OK or cancel clears it.
     */
    boolean showingTrackInfo;
    

    // request constants
    private final static int SETTINGS = 50;
    /**
     * Each flag gates one context action: group 1 ringtone, 2 notification sound, 3 alarm sound;
     * all start false.
     */
    private boolean ringtoneRequestAllowed = false;
    private boolean notificationRequestAllowed = false;
    private boolean alarmRequestAllowed = false;
    
    /**
     * shareEnabled adds the share entry (group 4) to row menus; shareActionVisible keeps the
     * toolbar share item shown as an action, or removes it.
     */
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
  
    /**
     * Before Android 6.0 (API 23) writing system settings is granted at install, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean bCanWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            bCanWrite = Settings.System.canWrite(this);
        return bCanWrite;
    }

    /**
     * A device whose phone type is NONE, such as a Wi-Fi-only tablet, yields false; a null manager
     * counts as true. setRingtone uses false to refuse phone ringtones.
     */
    private boolean hasTelephony() {
        
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager ==null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        return false;
    }
    
    /**
     * Only MEDIA_MOUNTED counts; a read-only mount, being a different state, returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mountedReadable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            mountedReadable = true;
        return mountedReadable;
    }
    
    /**
     * Flipped on each blinkTimer tick; the current time shows when it was true before the flip.
     */
    private boolean blinkVisible = false;
    /**
     * currentTimeView and trackTitleView are looked up lazily on first use and set back to null in
     * onStop (and trackTitleView also in playTrack), so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last status line shown; saved with the instance and reapplied in onCreate.
     */
    private String statusText;
    private SeekBar seekBar;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * Created during construction on the UI thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation=-1;
    private CacheSnapshot cachedAdapterData;
    private int toolbarColor;
    
    /**
     * With the menu item present, expands its action view as the spinner and clears the deferred
     * flag; otherwise sets the flag so onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }    
    }
    
    /**
     * Clears the flag even when no menu item exists, so a deferred start is dropped as well.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }
 
    /**
     * Hands the playlist to the manager's static slot and then asks for a SAVE to the json file;
     * the PLAYLIST_SAVED reply changes nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16207.PlaylistManager.action.SAVE", null,
                this, Podcast16207_PlaylistManager.class);
        String filename = "Podcast16207_playlist.json";
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
        Podcast16207_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * On connect it selects the shared cache file as active and preloads this activity's own file,
     * whose LOADED broadcast triggers a second sync. Cache use is enabled in the audio service
     * only if it plays this playlist; the adapter receives the cache and a sync starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, 
                            IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast16207_cache.dat");
            
            if (audioService != null && playlist != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (playingThisPlaylist)
                    audioService.setUseCache(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(cacheService);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        // The adapter gets a null snapshot so rows stop reading from the lost service.
        public void onServiceDisconnected(ComponentName className) {
        	cacheBound = false;
            cachedAdapterData = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot)null);
        }
    };
    
    /**
     * Checks in order: storage mounted, playlist present, index valid, not a live stream, and no
     * phone ringtone (type 1) without telephony; each failure shows a long toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        
        if (isExternalStorageMounted()) {
            
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                
                if (item != null) {
                    
                	if (item.type.isLiveStream()) {
                    	String s = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                		Toast.makeText(Podcast16207.this, s, Toast.LENGTH_LONG).show();
                	} else if (!hasTelephony() && ringtoneType == 1) {
                		Toast.makeText(Podcast16207.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                	} else {
                        String folder = playlist.folder;
                    	Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                	}
                } else {
                	Toast.makeText(Podcast16207.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
            	Toast.makeText(Podcast16207.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
        	String s = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
        	Toast.makeText(Podcast16207.this, s, Toast.LENGTH_LONG).show();
        }
        
    }
    
    /**
     * Accepts setRingtone's codes 4, 2 and 1; any other value, including the context code 3,
     * throws IllegalArgumentException, so callers must map codes first.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 4:
                resId = R.string.alarm_sound;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 1:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }
    
    /**
     * Keeps the request pending and explains why write-settings access is needed; OK opens the
     * system screen, and onActivityResult with SETTINGS resumes the request from the pending
     * fields.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
        
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system settings screen open directly
                                // on this app's own write-settings toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
                                // PendingTrackIndex should be set (we'll check it on return)
                                startActivityForResult(intent, SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User rejected first part of permission request.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }
    
    /**
     * Receives the ringtone service's outcome; both actions end without changing anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } 
            if ("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action)) {
            	return;
            }
        }
    }
    
    /*
     * Hands the freshly loaded playlist to the audio service, carrying over the
     * current track and player state when the service is already playing it.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens until the audio service is bound and a playlist exists.
        if (audioService == null || newPlaylist == null)
            return;
        
        Playlist current = audioService.getPlaylist();
        if (current != null) {
            Playlist.isDebugEnabled();
            // current.matches is tested against the previous playlist, since playlist still refers
            // to the old list here. When the service holds neither that list nor the same list as
            // newPlaylist, it is left untouched. Otherwise the playing item's position is found in
            // the new list: example, service index 4 still names its playing item X, which sits at
            // 6 in the new list, so the new list's index becomes 6.
            if (!current.matches(playlist)) {
                if (!current.isSamePlaylist(newPlaylist))
                    return;
                int currentIndex = current.getCurrentIndex();
                // The service's own index is trusted only when it still points at the item the
                // service reports as current; otherwise the item is searched by identity and then
                // by uri, and -1 results when neither finds it.
                if (currentIndex == -1
                        || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1)
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                    } else {
                        currentIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(currentIndex))
                    newPlaylist.setCurrentIndex(currentIndex);
            }
            // The playback state is copied whenever the service had a playlist, so the new rows
            // show playing or paused correctly.
            newPlaylist.state = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }
    
    /**
     * LOADED adopts the manager's list and saves it back; NOT_LOADED falls back to expanding from
     * resources; EXPANDED adopts without saving and stops the spinner; an expanding error also
     * stops the spinner. Other actions change nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev476632.app434497.Podcast16207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when the service is bound and
                // either holds no list or holds the one being replaced.
                boolean playingThisPlaylist = 
                        audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                
                // Repeat and shuffle come from the outgoing playlist, before it is swapped, so a
                // fresh load does not reset the user's choice.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist newPlaylist = Podcast16207_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    // The new list keeps the current repeat mode and the activity's shuffle mode,
                    // whatever values it was loaded with.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // Writes the adopted list, with the carried-over modes, back to the json file.
                    savePlaylist();

                    // Hands the new list to the service, with player type 2, whenever it was idle
                    // or on the previous list, whatever syncPlaylistWithService decided.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    
                    supportInvalidateOptionsMenu();
                }
                
                return;
            }
            
            if ("com.mivorio.dev476632.app434497.Podcast16207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list available, the playlist is rebuilt from the resource arrays.
                loadPlaylistFromResources();
                return;
            }
            
            
            if ("com.mivorio.dev476632.app434497.Podcast16207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playingThisPlaylist = 
                        audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                // The EXPAND request set SAVE_AFTER_EXPANDING, so unlike LOADED this branch does
                // not call savePlaylist.
                Playlist newPlaylist = Podcast16207_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    
                    supportInvalidateOptionsMenu();
                }

                // Stops the spinner even when the manager returned no playlist.
                stopRefreshIndicator();
                return;
            }
            
            if ("com.mivorio.dev476632.app434497.Podcast16207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            
            if ("com.mivorio.dev476632.app434497.Podcast16207.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    // Toggles the visibility of the current time on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16207_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Inflates audio_main, whose recycler, track_title, time_current and contentAdLayout views are
     * looked up elsewhere in this activity.
     */
    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Returning from the write-settings screen: if access is now granted and a request is
    	// still pending, it continues to the storage check; if not, the request is dropped. Every
    	// result is also passed to super.
    	if (requestCode == SETTINGS) {
    		if (canWriteSettings()) {
    		    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
    		        checkStoragePermissionAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // If we still can't write to settings, forget it and quit
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        
        super.onBackPressed();

    }
    
    /**
     * Shows the service position on the seek bar and time label; -1 resets the label to "0:00"
     * (ProgressBar clamps the bar to its minimum). It reposts itself every 1000 ms while playing,
     * so the loop ends by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null &&  seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);

                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(pos));
                    }
                } else {
                    seekBar.setProgress(pos);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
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
     * Handles the transport buttons; each branch returns, and a click from an unknown view does
     * nothing.
     */
    @Override
    public void onClick  (View v) {

        if (v == null)
            return;
        
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                
                // Play pushes this playlist to the service before starting, so a service left on
                // another list switches to this one at the playlist's current index, or 0 without
                // a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, Podcast16207.this, audioService.getClass());
                int saveTrackIndex = 0;
                
                if (playlist != null)
                    saveTrackIndex = playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", saveTrackIndex);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Podcast16207.this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Podcast16207.this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (id == R.id.prev) {
            // While the service plays this list, the service moves to the previous track;
            // otherwise only the playlist's own cursor moves and the rows redraw, with nothing
            // played.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast16207.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                	playlist.previous();
                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                    	adapter.notifyDataSetChanged();
                    }
                } else {
                	Toast.makeText(Podcast16207.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }


        if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Podcast16207.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                	playlist.next(Playlist.AdvanceReason.MANUAL);
                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                    	adapter.notifyDataSetChanged();
                    }
                } else {
                	Toast.makeText(Podcast16207.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            // Two-way toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step; without a
            // playlist the cycle starts from OFF.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
            return;
        }
    }
    
    /**
     * Updates the service, the playlist and the REPEAT_MODE preference (the enum name); a null or
     * empty text, as the menu items pass, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        // A named preferences file, separate from the getPreferences file that holds the list
        // position.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit(); 
            }
        }
        
        if (statusText == null || statusText.length() == 0)
            return;
        if (statusText != null && statusText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * Sets up the list, restores dialog, status and refresh state, then picks the playlist source.
     * If the manager is not loading: an expandable list is requested from the manager, and a plain
     * one is built at once from the four resource arrays. If it is already loading, its broadcast
     * delivers the list after onStart registers the receivers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {   
    	super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast16207_activity_title);

        // The list view comes from the layout set by setContentView, which must already have run
        // during super.onCreate.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        
        // Local flag: true only when a pending info request was restored, which asks the manager
        // for an immediate reload.
        boolean retainingInstance = false;
    	if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                retainingInstance = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);   
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

    	}

         Intent intent = getIntent();
         // AutoPlayTrack is read only on a fresh launch, so a rotation does not play the track
         // again.
         if (intent != null && savedInstanceState == null) {
             autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         }
         autoPlayPending = false;
        
    	if (!Podcast16207_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16207_track_types, R.array.Podcast16207_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: rotating while the "Getting track info" dialog is up restores
                // pendingTrackItem, so the load uses a maximum age of 0 instead of DAY_MS.
                if (!retainingInstance && !showingTrackInfo) 
                    requestPlaylistLoad(DAY_MS);
                else 
                    requestPlaylistLoad(0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Podcast16207/podcast_playlist_31";
                // Reads the same four arrays that the EXPAND request names in
                // loadPlaylistFromResources.
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Podcast16207_track_files, R.array.Podcast16207_track_titles, R.array.Podcast16207_track_descriptions, R.array.Podcast16207_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16207_Episode";
                playlist = playlistBuilder.build();
                // Shown at once, since no manager broadcast will follow for this list; auto-play
                // still waits for the service when it is not bound.
                refreshAdapter();
                
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16207_track_types, R.array.Podcast16207_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner if the manager is busy expanding; its EXPANDED or error broadcast
            // stops it.
            if (Podcast16207_PlaylistManager.isExpanding(this))
                startRefreshIndicator();
        }
    	
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // AdLoader places a banner into contentAdLayout; onDelayedAdLoad requests it again.
        AdLoader.loadBanner(Podcast16207.this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * The progress dialog's cancel aborts the fetch and removes the dialog so the next showDialog
     * builds a new one. The info dialog's view is inflated here, but its text is set in
     * onPrepareDialog; OK or cancel clears showingTrackInfo so it is not shown again after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	
        Dialog dialog;
        switch (id) {
    	case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog prog = new ProgressDialog(this);
            dialog = prog;
            prog.setMessage(getString(R.string.getting_track_info));
            prog.setIndeterminate(true);
            prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                public void onCancel(DialogInterface dialog) {
                    // Acts only while a fetch is running; with none, cancelling just closes the
                    // dialog.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
               
            });
    		break;
    	case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
    		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                .setView(trackInfoView)
            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	showingTrackInfo = false;
	                }
                }
            )
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }
            )
        	.create();
    		break;
    	default:
    		dialog = super.onCreateDialog(id);
            break;
    	}
    	return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //1. Instantiate a MenuInflater
        MenuInflater inflater = getMenuInflater();
        //2. inflate the menu using the MenuInflater instance
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        // The share item is forced to show as an always-visible action with its icon, or removed
        // when shareActionVisible is false.
        if (shareActionVisible) {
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
        
        // The refresh item stays only when refreshNeeded; a spinner requested before the menu
        // existed starts here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) 
                startRefreshIndicator();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        //3. return true - show the menu!
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the same layout as onCreate.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(Podcast16207.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels the fetch and drops the service reference before super; unbinding has already
        // happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;     
        super.onDestroy();
        
    }
    
    
    /**
     * Negative positions are ignored. The episode screen gets only the index, so the playlist
     * travels through the manager's static slot. CLEAR_TOP returns to an existing episode screen
     * in the task instead of stacking another, and the launch waits for an interstitial through
     * ActivityLauncher.
     */
    @Override
    public void onEpisodeClick(int position) {

        if (position < 0) {
            return;
        }

        Intent intent = new Intent(Podcast16207.this, Podcast16207_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast16207_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(Podcast16207.this, intent));
    }
    
    /**
     * Group ids encode the action and the item id carries the position, both read back in
     * onContextItemSelected: 11 download and play, 12 download, 13 cancel download, 14 stream, 15
     * play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Cache-dependent entries need the
     * cache service; share does not.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        
        AudioItem item = playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        if (cacheService != null) {
            boolean playingThisItem = true;
            // This branch is for remote downloadable episodes with no cached copy; local,
            // non-downloadable or cached ones take the play branch below.
            if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isCacheAvailable(item.uri)) {
                if (downloadOptionsEnabled) {
                    CacheItem.CacheState state;
                    // Download is offered only outside the queued, downloading, downloaded and
                    // playing states. Example: a STREAMING episode gets "download" but not
                    // "download and play".
                    boolean canDownload = cacheService != null
                            && (state = cacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                
                if (cacheService != null && cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                
                CacheItem.CacheState state;
                // Stream is hidden while the episode streams, downloads, is downloaded or plays.
                boolean canStream = cacheService != null
                        && (state = cacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
                        && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED
                        && state != CacheItem.CacheState.PLAYING;
                if (canStream)
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                
                // Only the current index of this playlist, while the service holds it, counts as
                // the playing item.
                if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        || !playlist.isCurrentIndex(position))
                    playingThisItem = false;
                
                if (playingThisItem && audioService.isPlaying())
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                
                // Rewind appears when the service position is past 0 for the playing item, or when
                // another item has saved progress above 0.
                if (playingThisItem && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        || !playlist.isCurrentIndex(position))
                    playingThisItem = false;
                
                // This branch reads the playlist's own state, which syncPlaylistWithService copies
                // from the service, instead of asking the service.
                AudioService.PlaybackState playerState = playlist.state;
                if (!playingThisItem || playerState != AudioService.PlaybackState.Playing)
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                
                if (playingThisItem) {
                    if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    if (playerState != AudioService.PlaybackState.Stopped)
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                
                // Delete is offered only when a cached copy exists.
                if (item != null && cacheService.isCacheAvailable(item.uri))
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
        
        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
    
    /**
     * Returns true for handled items and passes the rest to super; the shuffle and repeat items
     * count as unhandled when no playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                boolean shown = false;
                // Opens the episode screen for the current track only while the service plays this
                // list; otherwise a toast says there is no current track.
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (playingThisPlaylist && currentIndex != -1) {
                        Intent intent = new Intent(Podcast16207.this, Podcast16207_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast16207_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        shown = true;
                    }
                }
                if (!shown)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                }
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the list is rebuilt from resources, so the new
                // adapter can restore it.
                saveListState();
                loadPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String shareMessage = "";
                
                // Share text prefers what the service is playing, followed by the item uri; the
                // no_track text is left out. Next comes a description of the playlist's current
                // item, and last the app name.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareMessage.length() > 0)
                            shareMessage += " ";
                        shareMessage += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeItem(playlist.getCurrentItem()); 
                }

                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to, AppUtils.getAppName(Podcast16207.this, sourceId));
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_on:
                if (playlist != null)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                else
                    handled = false;
                break;
            case R.id.shuffle_mode_off:
                if (playlist != null)
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            default:
                handled = false;
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves the scroll position on every pause, so refreshAdapter can restore it.
     */
    @Override
    public void onPause() {
    	super.onPause();
    	
    	// The main list fragment doesn't save its state
    	// when swiping to the next fragment.  Let's save
    	// it here.
    	saveListState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
        // change follows.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        // Each info section (heading, divider line, text) shows only when its string is non-empty
        // and is otherwise GONE; an empty title falls back to track_has_no_title.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
        	
        	TextView titleTV = (TextView) trackInfoView.findViewById(R.id.title_text);
        	if (titleTV != null) {
        		titleTV.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
        	}

            View artistHeadingTV = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineTV = trackInfoView.findViewById(R.id.artist_line);
        	TextView artistTV = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingTV != null)
                    artistHeadingTV.setVisibility(View.VISIBLE);
                if (artistLineTV != null)
                    artistLineTV.setVisibility(View.VISIBLE);
                if (artistTV != null) {
                    artistTV.setText(trackInfoArtist);
                    artistTV.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingTV != null)
                    artistHeadingTV.setVisibility(View.GONE);
                if (artistLineTV != null)
                    artistLineTV.setVisibility(View.GONE);
                if (artistTV != null)
                    artistTV.setVisibility(View.GONE);
            }

            View albumHeadingTV = trackInfoView.findViewById(R.id.album_heading);
            View albumLineTV = trackInfoView.findViewById(R.id.album_line);
            TextView albumTV = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingTV != null)
                    albumHeadingTV.setVisibility(View.VISIBLE);
                if (albumLineTV != null)
                    albumLineTV.setVisibility(View.VISIBLE);
                if (albumTV != null) {
                    albumTV.setText(trackInfoAlbum);
                    albumTV.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingTV != null)
                    albumHeadingTV.setVisibility(View.GONE);
                if (albumLineTV != null)
                    albumLineTV.setVisibility(View.GONE);
                if (albumTV != null)
                    albumTV.setVisibility(View.GONE);
            }
            
            
            View yearHeadingTV = trackInfoView.findViewById(R.id.year_heading);
            View yearLineTV = trackInfoView.findViewById(R.id.year_line);
        	TextView yearTV = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingTV != null)
                    yearHeadingTV.setVisibility(View.VISIBLE);
                if (yearLineTV != null)
                    yearLineTV.setVisibility(View.VISIBLE);
                if (yearTV != null) {
                    yearTV.setText(trackInfoYear);
                    yearTV.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingTV != null)
                    yearHeadingTV.setVisibility(View.GONE);
                if (yearLineTV != null)
                    yearLineTV.setVisibility(View.GONE);
                if (yearTV != null)
                    yearTV.setVisibility(View.GONE);
            }
 
            
            View shoutcastHeadingTV = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineTV = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTV = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingTV != null)
                    shoutcastHeadingTV.setVisibility(View.VISIBLE);
                if (shoutcastLineTV != null)
                    shoutcastLineTV.setVisibility(View.VISIBLE);
                if (shoutcastTV != null) {
                    shoutcastTV.setText(trackInfoShoutcast);
                    shoutcastTV.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingTV != null)
                    shoutcastHeadingTV.setVisibility(View.GONE);
                if (shoutcastLineTV != null)
                    shoutcastLineTV.setVisibility(View.GONE);
                if (shoutcastTV != null)
                    shoutcastTV.setVisibility(View.GONE);
            }
            
            View descriptionHeadingTV = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineTV = trackInfoView.findViewById(R.id.description_line);
        	TextView descriptionTV = (TextView) trackInfoView.findViewById(R.id.description_text);
            
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingTV != null)
                    descriptionHeadingTV.setVisibility(View.VISIBLE);
                if (descriptionLineTV != null)
                    descriptionLineTV.setVisibility(View.VISIBLE);
                if (descriptionTV != null) {
                	descriptionTV.setText(trackInfoDescription);
                	descriptionTV.setVisibility(View.VISIBLE);
    	            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        			if (scrollView != null) {
            	        // Posted so the scroll runs after the new text is laid out; scrolling at
            	        // once would be clamped to the old content height.
            	        scrollView.post(new Runnable() 
            	        { 
            	            public void run() 
            	            { 
            	                scrollView.scrollTo(0, trackInfoScrollY);
            	            } 
            	        }); 
        			}
                }
            } else {
                if (descriptionHeadingTV != null)
                    descriptionHeadingTV.setVisibility(View.GONE);
                if (descriptionLineTV != null)
                    descriptionLineTV.setVisibility(View.GONE);
                if (descriptionTV != null)
                	descriptionTV.setVisibility(View.GONE);
            }

        	
        } else if (id == DIALOG_GETTING_TRACK_INFO && pendingTrackItem != null) {
        	
        	final AudioItem item = pendingTrackItem;
            // Live streams with a uri other than lastBadHtml get a remote fetch; the rest are
            // shown at once without listener stats.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingTrackItem = item;

                	// The fetch listener is built with this activity and the item; the task is
                	// kept in trackInfoTask so cancel and onDestroy can stop it.
                	RemoteTrackInfoTask.FetchListener showListener = new Podcast16207$15(this, item);
                	RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(showListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] {item.uri});

                	return;
                }
                showTrackInfo(item, ListenerStats.empty());
            } else {
                // Treat as a local file
                pendingTrackItem = item;
                final TrackInfoListener listener = new TrackInfoListener() {
                    
                        @Override
                        public void onTrackInfo(final TrackInfo stats) {
                        showTrackInfo(item, ListenerStats.empty());
                        }
                };
                // Asset episodes are read through an asset file descriptor; other local items go
                // to StreamMetadataTask with their uri.
                if (item.isAsset()) {
                    AssetInfoLoader loader = new AssetInfoLoader(listener);
                    trackInfoTask = loader;
                    try {
                        String uri = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                String str;

                // Use the local folder, unless it's null or empty
                if (folder != null && !"".equals(folder)) {
                    str = folder + "/" + uri;
                } else {
                    str = uri;
                }
                
                // openFd throws an IOException for a missing asset or one stored compressed in the
                // package.
                AssetFileDescriptor afd = getAssets().openFd(str);
                        loader.execute(new AssetFileDescriptor[] {afd});
                        
                    } catch (IOException e) {
                        // On failure the request is cleared, then the progress dialog is removed
                        // and an alert shows the uri, with 0 as the format's first argument.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    String format = getString(R.string.error_streaming_test_uri);
                                    String msg = String.format(format, 0, item.uri);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Podcast16207.this);
                                    builder.setTitle(getString(R.string.could_not_open_track));
                                    builder.setMessage(msg);
                                    builder.setIcon(R.drawable.music_headset);
                                    builder.setPositiveButton(getString(R.string.ok), null);
                                    builder.create().show();
                                    }
                            });
                            
                        }
                        return;
                    }
                } else {
                	StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                	trackInfoTask = metadataTask;
                	String uri = item.uri;
                	metadataTask.execute(new String[] {uri});
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO && pendingTrackItem == null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });

            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only while the service plays this list and the list has a
        // current index; supportInvalidateOptionsMenu brings this method back.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean playingThisPlaylist = false;
            boolean visible = false;
            if (playlist != null && audioService != null) {
                playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                visible = playingThisPlaylist && currentIndex != -1;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The item id is the track position from onCreateItemContextMenu; -1 goes straight to super.
     * Group 6 stores the item and opens the progress dialog, whose onPrepareDialog starts the info
     * fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

          boolean handled = true;
          Intent intent = null;
        
            int groupId = menuItem.getGroupId();
        int id = menuItem.getItemId();
        boolean cacheChanged = false;

        if (id != -1) {
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            } else {
                switch(groupId) {
                    case 18 :   // rewind
                        if (audioService != null && playlist != null) {
                            // For the playing item of this list the service seeks to 0 and the
                            // saved progress is zeroed; for any other item only the saved progress
                            // is zeroed.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                                audioService.seekTo(0);
                                if (cacheService != null)
                                    cacheService.setProgress(playlist.getUri(id), 0);
                                cacheChanged = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                                cacheChanged = true;
                            }
                            if (cacheChanged) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case 16 :   // pause
                    case 17 :   // stop
                        // Pause and stop act only on the current track of this list; otherwise
                        // nothing is sent.
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);

                            if (groupId == 16)
                                intent = new Intent(audioService.getPauseAction(), null, Podcast16207.this, audioService.getClass());
                            else
                                intent = new Intent(audioService.getStopAction(), null, Podcast16207.this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 1: // set ringtone
                        if (ringtoneRequestAllowed) {
                            // Write-settings access is checked first; the storage permission check
                            // follows, either now or after the settings screen returns.
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSetRingtone(1, id);
                            } else {
                                requestWriteSettingsPermission(1, id);
                            }
                        }
                        break;
                    case 2: // set notification sound
                        if (notificationRequestAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSetRingtone(2, id);
                            } else {
                                requestWriteSettingsPermission(2, id);
                            }
                        }
                        break;

                    case 3: // set alarm sound
                        if (alarmRequestAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSetRingtone(3, id);
                            } else {
                                requestWriteSettingsPermission(3, id);
                            }
                        }
                        break;

                    case 4:
                        // share a song
                        if (shareEnabled) {
                            intent = null;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(id);
                                if (item != null) {
                                    // The item's description becomes the share text, with the app
                                    // name as fallback for an empty result.
                                    String title = describeItem(item);
                                    if (title.length() == 0)
                                        title = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));

                                    intent = new Intent();
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, title);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    case 11 :   // download & play
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                                // A fresh request code per download keeps each autoplay
                                // PendingIntent distinct.
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent = createPlayPendingIntent(Podcast16207.this, playlist, id, item.title, requestCode);

                                if (pendingIntent != null) {
                                    // With the cache service bound the download starts directly;
                                    // otherwise a DOWNLOAD intent with AUTOPLAY and the play
                                    // PendingIntent starts the service.
                                    if (cacheService != null)
                                        cacheService.startDownload(item.uri, false, true, pendingIntent);
                                    else {
                                        Intent i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", item.uri);
                                        i.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                                        i.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(i);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else { 
                                    Toast.makeText(Podcast16207.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    
                    case 12 :   // download
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                
                                    // Same as group 11 without autoplay, so no play PendingIntent
                                    // is made.
                                    if (cacheService != null)
                                        cacheService.startDownload(item.uri, false);
                                    else {
                                        Intent i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", item.uri);
                                        i.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                                        startService(i);
                                }
                            }
                        }
                        break;
                    case 19 :   // delete
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                if (cacheService != null) {
                                    // Deletion runs in the cache service, whose DELETED broadcast
                                    // shows the toast in AudioCacheServiceReceiver.
                                    cacheService.deleteCachedFile(item.uri);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", item.uri);
                                    startService(i);
                                }
                            }
                        }
                        // This doesn't guarantee that the file was deleted.
                        // But we should get the intent back and update the display.
                        break;
                    
                    case 13 :   // cancel download
                        // Cancelling needs the bound cache service; without it the entry does
                        // nothing.
                        if (playlist != null && cacheService != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    case 14 : // stream
                    // Stream and play both go through playTrack.
                    case 15 : // play (on demand)
                        playTrack(id);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
    
                    default:
                        handled = super.onContextItemSelected(menuItem);
                        break;
                }
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context code 1, 2 or 3; on a grant setRingtone receives the
        // mapped code 1, 2 or 4 and the pending index. The pending request is cleared in every
        // case, including a denial and codes passed to super.
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;

            case 2: // notification sound
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;

            case 3: // alarm sound
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Track to start automatically, -1 for none; set from the launch intent and reset to -1 by
     * refreshAdapter or onServiceConnected once used.
     */
    private int autoPlayTrack = -1;
    
    @Override
    protected void onRestart() {
    	super.onRestart();

        // Only expandable lists are reloaded: an EXPANDED status re-expands from resources, and
        // SAVED loads the json again with the day-long maximum age.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast16207_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                // Re-load in order to re-expand.
                requestPlaylistLoad(DAY_MS);
            }
        }
    }
   

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }
	
    @Override
    public void onResume()
    {
        super.onResume();
    } 

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only when present, so a restore reads null otherwise.
        if (pendingTrackItem != null) {
        	outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
	        	// The scroll offset is read from the live dialog only while it is showing;
	        	// otherwise the last stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
	/*
	 * 
	 * onStart(): Called when the activity is becoming visible to the user.
	 * 
	 */
	
    @Override
    public void onStart()
    {
        // Refreshes the default play mode, binds the audio service and starts and binds the cache
        // service, each guarded so a repeat onStart does not bind twice, then registers four local
        // receivers, each only when its field is null; onStop undoes all of it.
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(Podcast16207.this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The audio service is only bound here; playTrack and the play button start it.
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, Podcast16207.this, AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
        }
        
        if (!cacheBound && !cacheStarting) {
            cacheStarting = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // Starting before binding keeps the cache service running after onStop unbinds it.
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            // When the cache is still bound, the active and preloaded files are selected again,
            // since another screen may have changed them.
            if (cacheBound) {
                if (cacheService != null) {
                    cacheService.setActiveFile("audio_cache.dat");
                    cacheService.preloadFile("Podcast16207_cache.dat");
                }
            }
        }
        
        // Register for messages from active service
        if (cacheServiceReceiver == null) {
            IntentFilter cacheServiceIntentFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            cacheServiceIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            cacheServiceIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
            cacheServiceIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            cacheServiceIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            cacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheServiceIntentFilter);
            }
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast16207.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev476632.app434497.Podcast16207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev476632.app434497.Podcast16207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev476632.app434497.Podcast16207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev476632.app434497.Podcast16207.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

    }
    
	/*
	 * 
	 * onStop(): Called when the activity is no longer visible to the user.
	 * 
	 */
	
    @Override
    public void onStop()
    {
        super.onStop();

        // Expandable playlists are saved on each stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Podcast16207_PlaylistManager.isBusySaving(this))
                savePlaylist();
        }

        // Stop the cache sync task
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        
        if (serviceBound) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter drops its cache before unbinding, so rows do not read from an unbound
        // service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache((CacheSnapshot)null);

        // The save request goes out while cacheService still holds the bound instance, which is
        // set to null just below.
        AudioCacheService.requestSaveCache(this, cacheService);
        
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarting = false;
            cacheService = null;
        }


        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // View references are dropped so onStart's next use looks them up again.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshIndicator();
    }
    
    @Override
    protected void onToolbarSwatchReady(int bodyTextColor, int titleTextColor) {
        // Keeps any body text color other than white as the toolbar color.
        if (bodyTextColor != Color.WHITE) {
            toolbarColor = bodyTextColor;
        }
    }
    
    @Override
    protected void onUserLeaveHint () {
    }
}
