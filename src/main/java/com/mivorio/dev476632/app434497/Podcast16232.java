/*
 * Shows a podcast's episode list in a RecyclerView and drives a bound AudioService for playback
 * and a bound AudioCacheService for downloads, saved positions and cached files. The playlist is
 * either built at once from four parallel resource arrays or loaded and expanded by
 * Podcast16232_PlaylistManager. The manager answers through local broadcasts, while the Playlist
 * object itself travels through the manager's static cached-playlist slot. onStart binds both
 * services and registers four local receivers, and onStop saves, unbinds and unregisters them, so
 * the services are bound only in between and most code checks the service fields for null. Row
 * context-menu items carry an action in the group id and the playlist position in the item id; the
 * ringtone actions pass a WRITE_SETTINGS check and a storage permission request, keeping the
 * choice in pendingPermissionGroup and pendingPermissionItem across both.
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

public class Podcast16232 extends MivorioActivity
        implements View.OnClickListener,
                    PlaylistAdapter.EpisodeClickListener,
                    PlaylistAdapter.ContextMenuListener
{
    /**
     * Name given to both the playlist built from resources in onCreate and the empty playlist
     * built in expandPlaylist, so isSamePlaylist checks against the service's playlist can match
     * either one.
     */
    private static final String PLAYLIST_STORE_KEY = "Podcast16232/" + "podcast_playlist_41";
    /**
     * Preloaded into the cache service each time it connects or the activity restarts while bound;
     * a LOADED broadcast naming this file or "audio_cache.dat" starts a CacheRefreshTask.
     */
    private static final String CACHE_DB_FILE = "Podcast16232_cache.dat";

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so the value is shared by every instance of this activity; it gates the "download
     * and play" and "download" entries in the row context menu.
     */
    private static boolean showDownloadActions = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private CacheSnapshot boundPlaylistSnapshot;
    /**
     * True only between cacheServiceConnection.onServiceConnected and onStop or a disconnect;
     * cacheBindRequested stops onStart from issuing a second bindService while the first one is
     * still pending.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private boolean configChanging;
    /**
     * Set when the cache service connects and cleared in onStop, so menu actions and tasks that
     * run before the bind completes see null and fall back to sending intents or skip the step.
     */
    private AudioCacheService audioCacheService;
	/**
	 * Set when the audio service connects and cleared only in onDestroy; onStop unbinds but keeps
	 * this reference.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Replaced when the manager broadcasts PLAYLIST_LOADED or PLAYLIST_EXPANDED, and swapped for
     * the service's own instance when the audio service connects already holding the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Latest CacheRefreshTask; each start overwrites it, and onStop cancels whichever one it
     * holds.
     */
    private CacheRefreshTask cacheTask;
    /**
     * True when the resource arrays say the playlist must be expanded by the manager; then the
     * activity loads, saves and refreshes through the manager rather than building the list
     * itself.
     */
    private boolean playlistExpandable;
    /**
     * Records a request for the refresh spinner made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the bundle so a
     * recreated activity keeps the same menu.
     */
    private boolean refreshActionNeeded;
    private MenuItem refreshMenuItem;
    private String statusText;
    private View trackInfoView;
    /**
     * Passed to AppUtils.getAppName when share text has to fall back to the app name.
     */
    int defaultTitleId = -1;
    /**
     * Scroll offset of the track info text, read from the dialog in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The track info fields below fill the info dialog in onPrepareDialog; empty or null ones hide
     * their section, and all are saved and restored through the bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; it is saved as a Parcelable so the progress dialog and the
     * fetch restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; callbacks only show results while this is non-null, so clearing it drops
     * a late result.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against a live stream's uri in isNewHtml; a matching uri skips the remote fetch and
     * shows the info with empty stats.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be on screen; cleared by its OK button or by cancelling,
     * and saved so recreation reshows it.
     */
    boolean showingTrackInfo;
    private LocalBroadcastManager localBroadcastManager;

    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * These three group ids double as permission request codes: applyRingtoneWithPermission passes
	 * the group to requestPermissions, and onRequestPermissionsResult switches on the same values.
	 */
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION_SOUND = 2;
	private static final int SET_ALARM_SOUND = 3;
    /**
     * Context-menu group ids; onCreateItemContextMenu adds each entry with one of these as group
     * and the row position as item id, and onContextItemSelected dispatches on the group.
     */
    private static final int SHARE_TRACK_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int STREAM_TRACK_GROUP_ID = 11;
    private static final int DOWNLOAD_TRACK_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int STREAM_TRACK_GROUP_ID2 = 14;
    private static final int PLAY_TRACK_GROUP_ID = 15;
    private static final int PAUSE_TRACK_GROUP_ID = 16;
    private static final int STOP_TRACK_GROUP_ID = 17;
    private static final int REWIND_TRACK_GROUP_ID = 18;
    private static final int DELETE_FILE_GROUP_ID = 19;
    /**
     * The ringtone choice waiting for a permission answer; -1 in either means nothing is pending.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	private int defaultPlayer = -536870913;
    private int defaultPlayMode = -536870913;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * One Toast reused for shuffle and repeat messages, so quick repeated taps replace the text
	 * instead of queueing new toasts.
	 */
	private Toast toast = null;

    /**
     * Row to play as soon as both the playlist and the audio service are ready, read from the
     * "AutoPlayTrack" extra on a fresh launch; -1 means none, and it is reset to -1 once tried.
     */
    private int autoPlayTrackIndex = -1;
    private boolean startPlaybackOnLoad;

	/**
	 * Bound means the connection callback has run; requested means bindService was called and
	 * onStart must not call it again.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;

    /**
     * Feature switches: the three ringtone flags gate the ringtone context actions, shareEnabled
     * gates the row share entry and its handler, and showShareAction decides whether the toolbar
     * keeps the share item.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

	/**
	 * Records the ringtone choice, then needs WRITE_EXTERNAL_STORAGE: when already granted it
	 * applies the choice now and clears the pending pair; otherwise it asks, and
	 * onRequestPermissionsResult finishes the job using the group as request code.
	 */
	private void applyRingtoneWithPermission(final int group, final int item) {
        pendingPermissionGroup = group;
        pendingPermissionItem = item;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending group (equal to group
                                        // here), which routes the answer to the matching case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Podcast16232.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                                        break;
                                    // showPermissionDialog wires this listener to both buttons, so
                                    // Cancel lands here and drops the pending choice.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // No explanation needed: ask straight away, again with the group as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {
            // we have permission, continue on
            switch (group) {
                // The ringtone type numbers 1, 2 and 4 equal RingtoneManager's TYPE_RINGTONE,
                // TYPE_NOTIFICATION and TYPE_ALARM; getRingtoneTypeLabel accepts only these three.
                case SET_RINGTONE:
                    setRingtone(item, 1);
                    break;
                case SET_NOTIFICATION_SOUND:
                    setRingtone(item, 2);
                    break;
                case SET_ALARM_SOUND:
                    setRingtone(item, 4);
                    break;
            }
            // Cleared after applying so a later permission answer cannot apply the same choice
            // twice.
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Builds "title (artist, album, date) uri" with only the parts present, then wraps it in
     * R.string.listening_to. Example: title "Ep 1", artist "Ann", no album, a date gives "Ep 1
     * (Ann, <short date>) <uri>"; with no title only the uri is used, and with a null item the
     * format gets an empty string.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean artistOk = artist != null && artist.length() > 0;
                boolean albumOk = album != null && album.length() > 0;
                boolean dateOk = date != null && date.length() > 0;
                if (artistOk || albumOk || dateOk) {
                    title += " (";
                    if (artistOk) {   // has artist
                        title += artist;
                        if (albumOk) {
                            title += ", " + album;
                        }
                        if (dateOk) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date in the device's locale format.
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (albumOk) { // no artist, has album
                        title += album;
                        if (dateOk) {
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (dateOk) {  // no artist or album, has date
                        Date d = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // The title is non-empty on this branch, so a space always separates it from the
                // uri.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {    // no title
                // Without a title the share text is just the uri, or stays empty when the uri is
                // null or empty.
                String track = item.uri;
                if (track != null && track.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the age limit is passed
     * in milliseconds, and callers use 86400000 (24 hours) or 0. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16232.PlaylistManager.action.LOAD", null, this, Podcast16232_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16232_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Drops the finished info request, so onDestroy does not cancel it.
    void resetTrackInfo() {
        pendingTask = null;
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
     * Called by the info fetch callbacks; it clears the pending request at once and posts the rest
     * to the main-thread handler, where it fills the dialog fields and shows the info dialog. With
     * null or empty stats only the item title is shown; otherwise the stream's song title and
     * listener statistics are added.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingTask = null;
        pendingItem = null;
        if (handler == null)
            return;

        handler.post(new Runnable() {

            @Override
            public void run() {
                // The progress dialog is removed, not just dismissed, so the next request builds a
                // fresh one with a new cancel listener.
                removeDialog(GET_TRACK_INFO_DIALOG);
                String shoutcast = "";
                // Compared by reference with ListenerStats.empty(), the value passed by callers
                // that have no stats.
                if (stats == null || stats == ListenerStats.empty()) {
                    trackTitle = item.title;
                } else {
                    String title = item.title;
                    String separator = System.getProperty("line.separator");
                    // A blank line separates the item title from the stream's current song title,
                    // e.g. "Morning Show\n\nSong A".
                    if (stats.getSongTitle().length() > 0) {
                        title += separator + separator + stats.getSongTitle();
                    }
                    trackTitle = title;
                    // Status text says online when stats.status is non-zero, followed by lines for
                    // current and unique listeners, peak, maximum and bitrate.
                    shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            separator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                            separator + getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                            separator + getString(R.string.metadata_max_listeners, stats.maxListeners) +
                            separator + getString(R.string.metadata_bitrate, stats.bitrate);
                }
                trackShoutcast = shoutcast;
                // Artist, album and year are cleared so onPrepareDialog hides those sections; only
                // title, stream stats and description can show.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                // Start the new info at the top instead of where the previous info was scrolled.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // onPrepareDialog runs on every showDialog, so the already built dialog is
                // refilled with these fields.
                showDialog(TRACK_INFO_DIALOG);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Builds the PLAY intent for AudioService with track index, player type 2, playlist id, the
     * manager's prefix and an optional title. It also attaches a PendingIntent that reloads the
     * playlist JSON through the manager, so the service can rebuild the playlist when it needs to.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast16232_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
        }
        Intent loadIntent = Podcast16232_PlaylistManager.buildLoadIntent(context, "Podcast16232_playlist.json");
        // RequestCodes.next() gives each load PendingIntent its own request code; PendingIntents
        // that differ only in extras would otherwise be treated as the same one.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Wraps the play intent so the cache service can fire it when a "download and play" finishes;
     * the caller supplies a distinct request code for the same reason as above.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id; the
     * cancel listener covers back or touching outside, which clicks neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null string that differs from lastBadHtml; null is never new. Used with a
     * live stream's uri to decide whether to fetch remote stats.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Yields "podcast_event" by lowercasing the activity type.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                        applyRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
		// Called for every request code so results meant for the base activity still reach it.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
    public void onClick(View view) {
		if (view == null)
			return;
		
		int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before PLAY so the index refers to this list
                // and not the one it held before.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the service is asked for track 0.
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                startService(intent);

                getAnalyticsEventName();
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
            // Previous and next go through the service only while it plays this playlist;
            // otherwise only the local cursor moves and the rows are redrawn, and with no playlist
            // the user gets a toast.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE starting from getPlayOrder; the new mode is
            // stored on the playlist only, not in the service or in preferences.
            Playlist.ShuffleMode shuffleMode = getPlayOrder();
            Playlist.ShuffleMode newMode = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            String text = (newMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    getString(R.string.audio_shuffle_is_off) :
                    getString(R.string.audio_shuffle_is_on));
            if (playlist != null)
                playlist.shuffleMode = newMode;
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing playlist or null mode counts as
            // OFF, so the first tap always selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
	}

    /**
     * Applies the repeat mode to the service and the playlist, stores the mode name under
     * "REPEAT_MODE" in the named preferences file, and shows text as a toast when given; the
     * options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored mode is already on disk when this
                // returns.
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            if (text != null && text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
        final int selectedItem = item.getItemId();
        if (selectedItem == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Ringtone actions first need WRITE_SETTINGS on API 23 and later; if it is missing the
            // user is sent to the system screen and the choice waits in the pending fields until
            // onActivityResult.
            case SET_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(SET_RINGTONE, selectedItem);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE, selectedItem);
                    }
                }
                break;
            case SET_NOTIFICATION_SOUND:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(SET_NOTIFICATION_SOUND, selectedItem);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, selectedItem);
                    }
                }
                break;
            case SET_ALARM_SOUND:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(SET_ALARM_SOUND, selectedItem);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND, selectedItem);
                    }
                }
                break;
            // Share sends plain text through ACTION_SEND; a missing playlist or item shows an
            // error toast instead.
            case SHARE_TRACK_ID:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            String title = buildShareText(audioItem);
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch for pendingItem.
            case TRACK_INFO_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // "Download and play": only for downloadable items that are not live streams. The
            // cache service gets a PendingIntent that starts playback of this row, to fire when
            // the download completes.
            case STREAM_TRACK_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, selectedItem, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent download = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(download);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without playback, through the bound service or a DOWNLOAD intent with
            // autoplay off.
            case DOWNLOAD_TRACK_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false);
                        } else {
                            Intent download = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback, so it does
            // nothing before the bind completes.
            case CANCEL_DOWNLOAD_GROUP_ID:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both "stream" and "play" go through playTrack, which resumes from any saved cache
            // position.
            case STREAM_TRACK_GROUP_ID2:
            case PLAY_TRACK_GROUP_ID: {
                playTrack(selectedItem);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service plays this playlist and the row is its
            // current track; the menu offers them only in that case too.
            case PAUSE_TRACK_GROUP_ID:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(selectedItem)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case STOP_TRACK_GROUP_ID:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(selectedItem)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind on the current playing row seeks the service to 0 and clears the saved
            // position; on any other row only the saved position is cleared, which needs the cache
            // service. The rows are redrawn only when something changed.
            case REWIND_TRACK_GROUP_ID: {
                boolean refreshNeeded = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selectedItem), 0);
                        }
                        refreshNeeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(selectedItem), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached copy of the row's file, through the bound service or a DELETE
            // intent.
            case DELETE_FILE_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent delete = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast16232_activity_title);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter updates skip a full relayout.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        boolean showTrackInfo = false;
		if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html"); 
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An info fetch in progress at save time means the dialog has to come back, which
			// counts like a showing dialog below.
			if (pendingItem != null) {
				showTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum"); 
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear"); 
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved status text is put back into the track title view.
			if (statusText != null) showStatusText(statusText);
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play extra, so recreation with the same intent does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackOnLoad = false;
        // When the manager is idle the playlist comes from here; when it is busy the result will
        // arrive through PlaylistManagerReceiver.
        if (!Podcast16232_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16232_track_types, R.array.Podcast16232_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Age limit 0 while the info dialog is showing or pending, otherwise 86400000 ms
                // (24 hours).
                loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : 86400000L);
            } else {
                // Non-expandable playlist: built synchronously from the four parallel resource
                // arrays and shown straight away.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = PLAYLIST_STORE_KEY;
                playlistBuilder = playlistBuilder.addTracks(this,
                        R.array.Podcast16232_track_files,
                        R.array.Podcast16232_track_titles,
                        R.array.Podcast16232_track_descriptions,
                        R.array.Podcast16232_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
                // In onCreate neither playlist nor audioService is set yet, so getPlayOrder gives
                // SEQUENTIAL here.
                playlistBuilder.shuffleMode = getPlayOrder();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16232_Episode";
                playlist = playlistBuilder.build();
                setupPlaylistView();
            }
        } else {
            // On a fresh launch the expandable flag and refresh item are worked out again; after
            // recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16232_track_types, R.array.Podcast16232_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // An expansion still running in the manager keeps the refresh spinner going across
            // recreation.
            if (Podcast16232_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			d = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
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
		case GET_TRACK_INFO_DIALOG: {
			// Indeterminate progress dialog shown while info is fetched; cancelling it stops the
			// task, drops the pending item and removes the dialog so the next request builds a new
			// one.
			ProgressDialog pd = new ProgressDialog(this);
			d = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
            });
			break;
		}
		default:
			d = super.onCreateDialog(id);
		}
		return d;
	}
	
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
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu was built (from onCreate or a manager broadcast)
            // expands the action view now.
            if (progressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base activity's three-argument overload with the same inflater and
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same layout once the delayed ad load fires.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                ret = true;
                break;
            // Opens the episode screen on the track the service is playing, only when it plays
            // this playlist and has a current index. The playlist is passed through the manager's
            // static slot, not as an extra.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.getCurrentIndex() != -1) {
                    Intent intent = new Intent(this, Podcast16232_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
                    Podcast16232_PlaylistManager.setCachedPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                ret = true;
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text plus the current item uri
                // while the service is active; otherwise the playlist's current item through
                // buildShareText, and finally the app name.
                String title = "";
                if (audioService != null &&
                        audioService.isActive()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1)
                        title = buildShareText(playlist.getCurrentItem());
                }
                if (title.length() == 0)
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                ret = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                ret = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the adapter's
                // playlist.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                ret = true;
                break;
            // Repeat modes from the menu apply without a toast, and count as handled only when a
            // playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            // The shuffle items leave ret false, so super also receives them after the mode is
            // set.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                    playlist.shuffleMode = shuffleMode;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                    playlist.shuffleMode = shuffleMode;
                break;
            }
        }
        return ret || super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause() {
		super.onPause();
        saveListState();
        configChanging = false;
	}

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && trackInfoView != null) {
				TextView tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tvTitle != null) {
					// An empty or null title shows the track_has_no_title string rather than a
					// blank line.
					tvTitle.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
				}
				View header = trackInfoView.findViewById(R.id.artist_heading);
				View underline = trackInfoView.findViewById(R.id.artist_line);
				TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (underline != null)
						underline.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (underline != null)
						underline.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				underline = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (underline != null)
						underline.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (underline != null)
						underline.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				header = trackInfoView.findViewById(R.id.year_heading);
				underline = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (underline != null)
						underline.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (underline != null)
						underline.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				underline = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (underline != null)
						underline.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (underline != null)
						underline.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				underline = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (underline != null)
						underline.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out; scrolling
							// at once would be clamped to the old content height.
							scrollView.post(new Runnable() { public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}});
						}
					}
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (underline != null)
						underline.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
			break;
		case GET_TRACK_INFO_DIALOG:
			// No pending item, as after recreation with nothing to fetch: the dialog is removed
			// from a posted runnable, after the showing in progress completes.
			final AudioItem item = pendingItem; 
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
				}
				break;
			}
			// Live streams fetch listener stats unless the uri equals lastBadHtml, in which case
			// the info shows at once with empty stats.
			if (item.type.isLiveStream()) {
				if (isNewHtml(item.uri)) {
					pendingItem = item;
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.FetchListener() {
                        @Override
                        public void onFetched(ListenerStats stats) {
                            // A null pendingTask means the request was cancelled or the activity
                            // destroyed, so the result is dropped.
                            if (pendingTask != null) {
                                showTrackInfo(item, stats);
                            }
                        }

                        @Override
                        public void onError(String url, int code) {
                            // onFetched follows with empty stats.
                        }
                    });
					pendingTask = task;
					task.execute(item.uri);
				} else {
					showTrackInfo(item, ListenerStats.empty());
				}
				break;
			}
			pendingItem = item;
			// For files the callback ignores the fetched TrackInfo and shows the item with empty
			// stats, so only title and description appear.
			TrackInfoListener callback = new TrackInfoListener() {
                @Override
                public void onTrackInfo(TrackInfo trackInfo) {
                    if (pendingTask != null) {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                }
            };
			// Assets are opened from the APK, prefixed with the playlist folder when one is set;
			// e.g. folder "ep" and uri "a.mp3" open "ep/a.mp3". If opening fails, the request is
			// dropped and the progress dialog removed.
			if (item.isAsset()) {
				AssetInfoLoader task = new AssetInfoLoader(callback);
				pendingTask = task;
				try {
					String path = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					if (folder != null && !"".equals(folder)) {
						path = folder + "/" + path;
					}
					task.execute(getAssets().openFd(path));
				} catch (IOException e) {
					e.printStackTrace();
					pendingTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
		                @Override
		                public void run() {
		                	removeDialog(GET_TRACK_INFO_DIALOG);
		                }
						});
					}
				}
			} else {
				// Any other item has its metadata read from its uri by a StreamMetadataTask.
				StreamMetadataTask task = new StreamMetadataTask(callback);
				pendingTask = task;
				task.execute(item.uri);
			}
			break;
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean visible = playlist != null && audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.getCurrentIndex() != -1;
            gotoCurrent.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, 1);
                }
                break;
            case SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, 2);
                }
                break;
            case SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, 4);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast16232_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (audioServiceBound == false && audioServiceBindRequested == false) {
			audioServiceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			// BIND_AUTO_CREATE creates the audio service if needed; the START action and player
			// type 2 go along with the bind intent.
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

        if (cacheBound == false && cacheBindRequested == false) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding keeps it running after onStop unbinds,
            // since a started service lasts until it is stopped.
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile(CACHE_DB_FILE);
        }

        if (audioCacheReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this app process.
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast16232.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16232.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16232.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16232_activity_title);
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
	public void onStop() {
		super.onStop();

        if (playlistExpandable && !Podcast16232_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

		if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
		}

        // The adapter lets go of the cache before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null)
            adapter.setCache((CacheSnapshot) null);

        // Asks the cache to save while audioCacheService still holds the bound instance (it may be
        // null if the bind never completed).
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again on next use; a null seekBar also makes the progress updater
        // stop rescheduling.
        trackTitleView = null;
		seekBar = null;

        stopRefreshProgress();
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent can be reached is decided by the shared ParentChecker with
        // "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bodyTextColor, int titleTextColor) {
        if (bodyTextColor != -1)
            this.toolbarColor = bodyTextColor;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background reconciliation of cache records with the files on disk and with the playback
     * state, run for every playlist row. It returns true when any record changed, and
     * onPostExecute then redraws the rows on the main thread. Started when either service connects
     * and when a cache file finishes loading.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        public CacheRefreshTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;
            // Local copy so onStop clearing the field while this runs does not turn later calls
            // into null dereferences.
            final AudioCacheService audioCacheService = Podcast16232.this.audioCacheService;
            if (playlist == null || audioCacheService == null) {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
                return updated;
            }
            // Storage availability and download permission are read once per run, not per row.
            boolean haveExternal = StorageUtils.isExternalStorageAvailable();
            boolean downloadsAllowed = StorageUtils.isDownloadAllowed();
            if (audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // When another playlist is playing, AudioItem.empty() stands in for the service's
                // item, so isSameTrack compares against that instead.
                AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                int playlistSize = playlist.size();
                for (int i = 0; i < playlistSize; i++) {
                    // Checked per row so cancel from onStop ends the loop early.
                    if (isCancelled())
                        break;
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null)
                        continue;
                    String filePath = audioItem.uri;
                    boolean isSameTrack = audioItem.isSameAs(currentItem);
                    if (audioCacheService.hasCacheItem(filePath)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(filePath);
                        // A keep-on-disk record whose file is missing, or whose storage is
                        // unavailable, loses the flag; e.g. fileName "x.mp3" with no such file
                        // gives keepOnDisk false and a redraw.
                        if (cacheItem.keepOnDisk) {
                            boolean fileExists = haveExternal && audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!fileExists) {
                                audioCacheService.setKeepOnDisk(filePath, false);
                                updated = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = haveExternal && audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (fileExists)
                                audioCacheService.setKeepOnDisk(filePath, true);
                            else
                                audioCacheService.setState(filePath, CacheItem.CacheState.NONE);
                            updated = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued downloads restart when downloads are allowed and the item is a
                        // downloadable non-live file.
                        if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                audioCacheService.startDownload(audioItem.uri, false);
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!isCurrentPlaylist || !isSameTrack) {
                                audioCacheService.setState(filePath, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                    }
                    // The service's current row gets its state from the service: STREAMING or
                    // PLAYING while playing, PAUSED while paused; stopped leaves it unchanged.
                    if (isCurrentPlaylist && isSameTrack) {
                        if (audioService.isPlaying()) {
                            audioCacheService.setState(filePath, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            updated = true;
                        } else if (audioService.isPaused()) {
                            audioCacheService.setState(filePath, CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            } else {
                int playlistSize = playlist.size();
                for (int i = 0; i < playlistSize; i++) {
                    if (isCancelled())
                        break;
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null)
                        continue;
                    String filePath = audioItem.uri;
                    if (audioCacheService.hasCacheItem(filePath)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(filePath);
                        if (cacheItem.keepOnDisk) {
                            boolean fileExists = haveExternal && audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!fileExists) {
                                audioCacheService.setKeepOnDisk(filePath, false);
                                updated = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = haveExternal && audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (fileExists)
                                audioCacheService.setKeepOnDisk(filePath, true);
                            else
                                audioCacheService.setState(filePath, CacheItem.CacheState.NONE);
                            updated = true;
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            if (isCancelled())
                return;
            if (updated && playlistView != null) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Playlist's mode first, then the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {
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
     * Builds an empty playlist shell with the shared name and current shuffle order, puts it in
     * the manager's static slot and asks the manager to fill it from the resource arrays and save
     * it. PLAYLIST_EXPANDED later reads the filled playlist back from that slot; the spinner runs
     * until then or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16232.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16232_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = PLAYLIST_STORE_KEY;
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getPlayOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16232_Episode";
        Playlist pendingPlaylist = playlistBuilder.build();
        Podcast16232_PlaylistManager.setCachedPlaylist(pendingPlaylist);

        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16232_track_files);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16232_track_titles);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16232_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16232_track_types);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16232_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the current playlist and cache,
     * restores the scroll position, then starts any pending auto-play. Auto-play needs both a
     * playlist and the audio service; otherwise the pending index stays for onServiceConnected.
     */
    private void setupPlaylistView() {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            audioCacheService,
                            R.layout.podcast_list_row_podcast16232
                    )
            );
        } else {
            // Cache is only attached when bound; cacheServiceConnection attaches it later
            // otherwise.
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // A track index from the launching intent plays only while the service is stopped, or
            // is paused on another playlist. The index is cleared either way, so it is tried once.
            if (autoPlayTrackIndex >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending index only startPlaybackOnLoad can start playback, from row 0
                // under the same conditions.
                if (!startPlaybackOnLoad)
                    return;
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
            }
            startPlaybackOnLoad = false;
        }
    }

    /**
     * Expands the refresh item's action view as a spinner; without the item yet the request is
     * kept in progressActive for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem == null) {
            progressActive = true;
            return;
        }
        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        progressActive = false;
    }

    /**
     * Clears progressActive too, so a spinner requested before the menu existed is not replayed
     * later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Moves the playlist cursor, reads the row from the adapter (no adapter, no playback), hands
     * the playlist to the service and sends PLAY with the saved cache position. Example: saved
     * progress 42000 adds SEEK_TO 42000; a negative value adds no seek.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item =  adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // The title view is looked up again on next use.
            trackTitleView = null;
            // After onStop the service is unbound; binding again here reconnects it with the play
            // intent.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The playlist reaches the manager through its static slot, and the SAVE action names the same
     * JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16232.PlaylistManager.action.SAVE", null, this, Podcast16232_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16232_playlist.json");
        Podcast16232_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the audio service, keeping the service's current track when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's playlist differs from the activity's current one, mapping
                // continues only if it has the same identity as the new playlist; otherwise the
                // service keeps its own list. The service's current index is reused when it still
                // points at the playing item, else the item is searched by equality and then by
                // uri; e.g. a track at 3 in the old list that is at 5 in the new one gives 5.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the new playlist's own cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so rows show the right
                // controls.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // A service with no playlist gets the new one without any index mapping.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams are refused, and
     * type 1 (ringtone) is refused on devices without telephony; anything else is handed to
     * SetRingtoneService with the item, folder and type. Every failure shows a toast.
     */
    private void setRingtone(int item, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeLabel(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up on first use and cached afterwards.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void showStatusText(String text) {
        // Stored so the text survives recreation through the bundle.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Maps ringtone type 1, 2 or 4 to its label string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelResId;
        switch (type) {
            case 1:
                labelResId = R.string.ringtone;
                break;
            case 2:
                labelResId = R.string.notification_sound;
                break;
            case 4:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelResId);
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so only newer releases need the
     * check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the choice and, on OK, opens the system WRITE_SETTINGS screen for this package with
     * request code 50; onActivityResult continues from there. Cancel or dismissal drops the
     * choice.
     */
    private void requestWriteSettingsPermission(final int group, final int item) {
        pendingPermissionGroup = group;
        pendingPermissionItem = item;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only and other states return false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	/**
	 * Reacts to cache broadcasts: status changes redraw the rows, deletion of a file in this
	 * playlist shows a toast, a finished load of either cache file starts a refresh and redraws,
	 * and errors with a message show a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast16232.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (filename != null) {
                    // Only the two files this activity uses trigger a refresh.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals(CACHE_DB_FILE)) {
                        cacheTask = new CacheRefreshTask();
                        if (cacheTask != null)
                            cacheTask.execute();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (text != null && text.length() > 0)
                    Toast.makeText(Podcast16232.this, text, Toast.LENGTH_LONG).show();
            }
        }
    }

	/**
	 * Ignores every audio broadcast unless the service plays this playlist. State changes redraw
	 * the rows, position updates move the seek bar and time text when a seek bar exists, and
	 * errors show as status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
	        	    int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
	        	    seekBar.setProgress(position);
        	    	setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
    			String text = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
    			if (text != null) {
    				showStatusText(text);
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
     * Receives the playlist manager's answers. LOADED and EXPANDED adopt the playlist from the
     * manager's slot, NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.Podcast16232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced; a service with no
                // playlist counts as playing this one.
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist pendingPlaylist = Podcast16232_PlaylistManager.getCachedPlaylist();
                if (pendingPlaylist != null) {
                    // Repeat is kept from the replaced playlist and shuffle taken from getPlayOrder,
                    // whatever the loaded file held.
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first, so the new playlist has the service's current
                    // index and state before the adapter shows it.
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    // The loaded playlist is saved again; the expansion path skips this because
                    // expandPlaylist already asked the manager to save afterwards.
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev476632.app434497.Podcast16232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev476632.app434497.Podcast16232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, without the extra save.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist pendingPlaylist = Podcast16232_PlaylistManager.getCachedPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager's slot held no playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev476632.app434497.Podcast16232.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.Podcast16232.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's playback state and
     * current index, in this activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1)
                firstVisibleIndex = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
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
     * Scrolls back to the row saved by saveListState, or to the top when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * On connect the service gets this playlist if it holds none or an empty one; if it already
     * holds the same playlist, the activity adopts the service's instance so both share one cursor
     * and state. A cache refresh then runs, and a pending auto-play row or startPlaybackOnLoad
     * starts playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service, which is read here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                cacheTask = new CacheRefreshTask();
                if (cacheTask != null)
                    cacheTask.execute();

                // Unlike setupPlaylistView, this path plays the pending row whatever the service
                // is doing.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }

			supportInvalidateOptionsMenu();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
 			// Only the flag is cleared; the service reference stays until onDestroy.
 			audioServiceBound = false;
		}
	};

    /**
     * On connect the cache service is pointed at its files, the service's cache use is switched on
     * when it plays this playlist, the adapter gets the cache and a refresh runs; on disconnect
     * the adapter drops it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile(CACHE_DB_FILE);

            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    audioService.setUseCache(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            cacheTask = new CacheRefreshTask();
            if (cacheTask != null)
                cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            boundPlaylistSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible, using statusBlinkOn as the
     * phase.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

	private boolean statusBlinkOn = false;

	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Copies the service's position to the seek bar and time text, showing "0:00" when the
     * position is -1, and reschedules itself every 1000 ms while playing. Posting through seekBar
     * means a null seekBar after onStop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
        public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {					// unable to obtain position
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    /**
     * Negative positions are ignored. The playlist goes through the static pending slot, and the
     * launch goes through AdLoader.showInterstitial rather than startActivity.
     */
    @Override
    public void onEpisodeClick(final int position) {
        if (position < 0)
            return;
        final Intent intent = new Intent(this, Podcast16232_Episode.class);
        // CLEAR_TOP brings back an existing episode screen in this task instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast16232_PlaylistManager.setCachedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            boolean same = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile() &&
                    !audioCacheService.isCacheAvailable(audioItem.uri)) {
                if (showDownloadActions) {
                    String filePath = audioItem.uri;
                    boolean canDownload = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getState(filePath);
                        // Download is offered unless the file is queued, downloading, downloaded
                        // or playing; e.g. a STREAMING file still gets "download" but not
                        // "download and play".
                        canDownload = !(
                                    state == CacheItem.CacheState.QUEUED ||
                                    state == CacheItem.CacheState.DOWNLOADING ||
                                    state == CacheItem.CacheState.DOWNLOADED ||
                                    state == CacheItem.CacheState.PLAYING
                        );
                    }
                    if (canDownload) {
                        if (audioCacheService.getState(audioItem.uri) !=
                                CacheItem.CacheState.STREAMING) {
                            menu.add(STREAM_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(DOWNLOAD_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_download);
                    }
                }
                String filePath = audioItem.uri;
                boolean streamQueued = false;
                if (audioCacheService != null) {
                    // Cancel is offered only while the file is downloading.
                    streamQueued = audioCacheService.getState(filePath) == CacheItem.CacheState.DOWNLOADING;
                }
                if (streamQueued) {
                    menu.add(CANCEL_DOWNLOAD_GROUP_ID, position, 0, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                String downloadPath = audioItem.uri;
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getState(downloadPath);
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded or playing.
                    canStream = !(
                                state == CacheItem.CacheState.STREAMING ||
                                state == CacheItem.CacheState.DOWNLOADING ||
                                state == CacheItem.CacheState.DOWNLOADED ||
                                state == CacheItem.CacheState.PLAYING
                    );
                }
                if (canStream) {
                    menu.add(STREAM_TRACK_GROUP_ID2, position, 0, R.string.audio_context_menu_stream);
                }
                if (same && playlist.isCurrentIndex(position) && audioService.isPlaying()) {
                    menu.add(PAUSE_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
                }
                if (same && playlist.isCurrentIndex(position) &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(STOP_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_stop);
                    // Rewind on the current row needs a position past 0; other rows need saved
                    // progress past 0.
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(REWIND_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(REWIND_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // The playlist's stored playback state decides the controls here rather than a
                // query to the service.
                boolean isCurrent = same && playlist.isCurrentIndex(position);
                AudioService.PlaybackState playerState = playlist.state;
                if (!(isCurrent && (playerState == AudioService.PlaybackState.Playing))) {
                    menu.add(PLAY_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    if (playerState == AudioService.PlaybackState.Playing ||
                            playerState == AudioService.PlaybackState.Preparing) {
                        menu.add(PAUSE_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(STOP_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(REWIND_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(REWIND_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only when a cached copy exists.
                if (audioItem != null && audioCacheService.isCacheAvailable(audioItem.uri)) {
                    menu.add(DELETE_FILE_GROUP_ID, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(SHARE_TRACK_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

}
