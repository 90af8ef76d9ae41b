/*
 * Shows a podcast episode list in a RecyclerView and drives playback, download caching, sharing,
 * track info and ringtone setting for its items through two bound services, AudioService and
 * AudioCacheService. onStart binds the audio service, starts and binds the cache service and
 * registers four local broadcast receivers; onStop saves state and undoes all of it, so every
 * field tied to a service or receiver is only meaningful between those two calls. The playlist is
 * either built directly from resource arrays in onCreate or, when expandable, loaded or expanded
 * by Podcast19860_PlaylistManager, whose broadcasts replace the playlist field and hand it to the
 * audio service. Context-menu group ids carry each per-item action from onCreateItemContextMenu to
 * onContextItemSelected, using the item id as the playlist position. A CacheSyncTask reconciles
 * cache entries with files on disk and with the service's current track whenever a service
 * connects or a cache file is loaded.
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

/**
 * Implements three listener interfaces: onClick serves the transport and mode buttons, and
 * onEpisodeClick and onCreateItemContextMenu receive row clicks and long-press menus from the
 * PlaylistAdapter, which is constructed with this activity as both listeners in refreshAdapter.
 */
public class Podcast19860 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Passed to AppUtils.getAppName only to build the fallback share text when no track text is
     * available; nothing in this class changes it from -1.
     */
    int categoryId = -1;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Obtained in onCreate; all four receivers register and unregister through it, so they receive
     * only broadcasts sent through LocalBroadcastManager in this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Null means not registered; onStart creates and registers the receiver only while this is
     * null, and onStop unregisters it and sets it back to null, so each start and stop pair
     * registers it once.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered in onStart for the cache service's DOWNLOADED, STATUS_CHANGE, ALREADY_IN_CACHE,
     * DELETED, LOADED, CANCELLED and ERROR broadcasts; null when not registered.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; null
     * when not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Registered in onStart for the playlist manager's loaded, not loaded, saved, expanded and
     * error broadcasts; null when not registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Ringtone kind awaiting permission: 1 ringtone, 2 notification sound, 3 alarm, -1 none. The
     * same number is used as the permission request code, which is how onRequestPermissionsResult
     * maps a result back to a RingtoneManager type.
     */
    private int pendingRingtoneType = -1;

    /**
     * Playlist position of the track waiting to become a ringtone; it is reset to -1 together with
     * pendingRingtoneType on every outcome, so both fields are -1 or both are set.
     */
    private int pendingTrackIndex = -1;

    /**
     * Replaced in every onStart by PodcastPreferences.getDefaultPlayMode, so STREAM holds only
     * until the first start.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Most recently started cache reconciliation; each new sync replaces the reference, and onStop
     * cancels the task it holds and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * One Toast reused for shuffle and repeat messages, so a new message replaces the text of a
     * toast already on screen instead of queuing a second one.
     */
    private Toast statusToast = null;

    private int lastProgressValue = -536870913;

    private int lastTotalValue = -536870913;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; binding completes
     * asynchronously, which is why almost every use first checks it for null.
     */
    private AudioService audioService;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; playTrack and
     * onStart consult it before binding again.
     */
    private boolean serviceBound = false;

    /**
     * Set when a bind is started in onStart or playTrack and cleared in onStop only if the bind
     * had completed, so a bind still in flight is not requested a second time.
     */
    private boolean serviceBindRequested = false;

    /**
     * Set when the cache service connects and cleared in onStop after unbinding; the adapter,
     * context menu and sync task all read cache state through it.
     */
    private AudioCacheService audioCacheService;

    /**
     * True between the cache service connecting and onStop unbinding or the service disconnecting.
     */
    private boolean cacheServiceBound = false;

    /**
     * Set when onStart starts and binds the cache service; cleared in onStop together with
     * cacheServiceBound, so the next start issues a fresh start and bind.
     */
    private boolean cacheServiceStartRequested = false;

    /**
     * Gates context group 1; while false, choosing that entry does nothing.
     */
    private boolean ringtoneEnabled = false;

    /**
     * Gates context group 2, which sets the track as notification sound.
     */
    private boolean notificationEnabled = false;

    /**
     * Gates context group 3, which sets the track as alarm sound.
     */
    private boolean alarmEnabled = false;

    /**
     * Controls both adding the share entry (group 4) to the item context menu and acting on it in
     * onContextItemSelected.
     */
    private boolean showShareOption = true;

    /**
     * Read in onCreateOptionsMenu: true places the share item in the action bar when there is
     * room, false removes it from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Inflated when the ID_TRACK_INFO dialog is first created; onPrepareDialog fills its rows and
     * onSaveInstanceState reads the scroll offset of its ScrollView.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info ScrollView; saved across recreation, applied by a posted
     * scrollTo in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * True while the track info dialog is open; cleared by its OK button or by cancelling. It is
     * saved with instance state, and in onCreate a true value makes loadPlaylist get a maximum age
     * of 0.
     */
    boolean showingTrackInfo;

    /**
     * Dialog title; for a live stream that reports a song title it is the item title, a blank
     * line, then the song title, otherwise just the item title.
     */
    String trackInfoTitle;

    /**
     * Set to an empty string by showTrackInfo, so the album row is hidden unless a non-empty value
     * is restored from saved state.
     */
    String trackInfoAlbum;

    /**
     * Set to an empty string by showTrackInfo, so the artist row is hidden unless a non-empty
     * value is restored from saved state.
     */
    String trackInfoArtist;

    /**
     * Set to an empty string by showTrackInfo, so the year row is hidden unless a non-empty value
     * is restored from saved state.
     */
    String trackInfoYear;

    /**
     * Multi-line status, listener count and bitrate block built from ListenerStats, or empty when
     * no stats came back, which hides its row.
     */
    String trackInfoShoutcast;

    /**
     * Copied from the item's description; the description row and its scroll restore are only used
     * when this is non-empty.
     */
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is parceled into saved state, and in onCreate a
     * restored value marks the activity as reattached to a fetch that was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; cancelled by the progress dialog's cancel and by onDestroy, and cleared
     * when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write on another thread becomes visible to the UI thread; a
     * live-stream fetch is skipped when the item's URI equals this value.
     */
    volatile String lastBadHtml;

    /** Whether the download entries are offered in the context menu. */
    private static boolean downloadMenuEnabled = true;

    /**
     * Result of Playlist.isExpandable for the resource arrays; it decides whether the list comes
     * from the manager's JSON file, whether onStop saves it and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next service connection or adapter refresh plays track 0 and clears it;
     * onCreate sets it false.
     */
    private boolean startFromBeginning;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;

    /**
     * Looked up lazily by setTrackTitle; playTrack and onStop set it to null so the next call
     * finds the view again.
     */
    private TextView trackTitleText;

    /**
     * Created with the activity on the main thread, so Runnables posted to it from fetch callbacks
     * run on the UI thread where dialogs may be changed.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Set when a refresh should show progress before the menu exists; onCreateOptionsMenu then
     * expands the refresh item once it has found it.
     */
    private boolean progressWhenReady;

    /**
     * Refresh menu item whose action view is expanded while the playlist expands; null when the
     * menu has not been built or the item was removed.
     */
    private MenuItem refreshMenuItem;

    /** Cached playlist used by the adapter. */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;

    /**
     * Flipped on each statusBlinker tick to alternate the elapsed-time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; the first service
     * connection or adapter refresh that sees it plays it and resets it to -1, so it fires at most
     * once.
     */
    private int autoPlayTrack = -1;

    /**
     * Last swatch colour reported by onToolbarSwatchReady; -1 reports are ignored, so it keeps the
     * previous colour.
     */
    private int toolbarColor;

    /**
     * Created in onCreate; its adapter is created on the first refreshAdapter call and is
     * otherwise only updated.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible position on pause and scroll back to it after each
     * adapter refresh.
     */
    protected LinearLayoutManager layoutManager;

    /** Text showing elapsed time of current track. */
    private TextView timeCurrentText;

    /** SeekBar synced with the playback position. */
    private SeekBar seekBar;

    /**
     * Wraps createPlayIntent in a PendingIntent for a service. With flags 0, a PendingIntent
     * matching an existing one with the same request code comes back unchanged, old extras
     * included, so callers pass a fresh code from RequestCodes.next to keep each track's play
     * request distinct.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                   String title, int requestCode) {
        // The intent returned here also carries a nested PendingIntent that starts the playlist
        // load.
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
     * playlist id when there is a playlist, the manager's action prefix, an optional title and a
     * PendingIntent that starts Podcast19860_PlaylistManager loading the playlist JSON file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
        // Player type 2 is the same value this activity writes to audioService.playerType
        // everywhere it hands over its playlist.
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

        // Add playlist info.
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast19860_PlaylistManager.getActionPrefix());
        // The TITLE extra is omitted rather than sent empty, so a receiver sees it only when it
        // holds text.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
        }
        // Each call creates its load PendingIntent with a new request code, so it is not matched
        // to one created earlier.
        Intent loadIntent = Podcast19860_PlaylistManager.createLoadIntent(context, "Podcast19860_playlist.json");
        PendingIntent loadPendingIntent =
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * Returns "podcast_event", the lower-cased "Podcast" followed by "_event".
     */
    private static String getEventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds share text as title, then an optional parenthesised list of artist, album and
     * formatted date, then the item URI, all passed to the listening_to string. Example: title "Ep
     * 1", artist "Ann", no album and a date give "Ep 1 (Ann, <date>) " followed by the URI.
     * Without a title only the URI is used; a null item passes an empty string to listening_to.
     */
    private String buildShareText(final AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean havePubDate = date != null && date.length() > 0;
                // The parentheses are added only when at least one of artist, album or date is
                // present, so a bare title gets no empty "()".
                if (haveArtist || haveAlbum || havePubDate) {
                    title += " (";
                    // Artist leads when present, with album and date appended after commas; the
                    // album-only and date-only branches below start without a leading comma.
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (havePubDate) {
                            Date pubDate = DateParser.parse(date);
                            // Abbreviated month with the date shown, formatted for the device
                            // locale by DateUtils.
                            title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH |
                                            DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (havePubDate) {
                            Date pubDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH |
                                            DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (havePubDate) {
                        Date pubDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, pubDate.getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH |
                                        DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // Separates the title part from the URI with one space; the title is non-empty
                // inside this branch.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                result = title;
            } else {
                // With no title the share text is the bare URI, and with neither title nor URI the
                // result stays empty before wrapping.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // The result, even when empty, is substituted into the listening_to string resource.
        return getString(R.string.listening_to, result);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setAsRingtone can run. The type and index are stored
     * first because the rationale dialog and onRequestPermissionsResult both read them later; the
     * permission request code is the ringtone type 1 to 3, matching the cases of
     * onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested
                // once the user confirms.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog passes this single listener to both buttons,
                                // so `which` tells OK from Cancel; only OK goes on to request the
                                // permission.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast19860.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears both pending fields, so a later
                                        // permission result or settings return finds nothing to
                                        // act on.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing by back or outside touch counts as declining.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {

            // Permission has already been granted
            int type;
            // Maps the internal 1, 2, 3 codes onto RingtoneManager constants; any other value does
            // nothing but still clears the pending fields below.
            switch (ringtoneType) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(trackIndex, type);
                    break;

                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(trackIndex, type);
                    break;

                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(trackIndex, type);
                    break;
            }
            // In this synchronous path the request is finished here; in the asynchronous paths it
            // is cleared by the dialog callbacks or onRequestPermissionsResult.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Podcast19860_PlaylistManager to load the JSON playlist file, passing the maximum age in
     * milliseconds; callers pass 86,400,000 (24 * 60 * 60 * 1000) or 0. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev476632.app434497.Podcast19860.PlaylistManager.action.LOAD", null, this,
                Podcast19860_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast19860_playlist.json");
        loadIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Opens the episode screen for a tapped row; negative indexes, such as a position not bound to
     * an item, are ignored.
     */
    @Override
    public void onEpisodeClick(int index) {
        if (index >= 0) {
            Intent newIntent = new Intent(Podcast19860.this, Podcast19860_Episode.class);
            // With CLEAR_TOP, an episode activity already in the task is brought forward and the
            // activities above it are finished instead of stacking another copy.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newIntent.putExtra("TRACK_INDEX", index);

            // The playlist is handed to the manager before launch, so the manager holds this
            // activity's instance when the episode screen starts.
            Podcast19860_PlaylistManager.setCurrentPlaylist(playlist);

            // The launch goes through AdLoader.showInterstitial, which receives an
            // ActivityLauncher wrapping the intent.
            AdLoader.showInterstitial(this, new ActivityLauncher(this, newIntent));
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action (4 share, 11
     * download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop,
     * 18 rewind, 19 delete) and its item id is the row position, which onContextItemSelected uses
     * to find the track again. Only the share entry is added when the cache service is not bound.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isCurrentTrack = true;
                // Remote items that are neither local files nor already cached get download and
                // stream choices; everything else goes to the else branch, which treats the item
                // as directly playable.
                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !audioCacheService.isCacheAvailable(item.uri)) {
                    if (downloadMenuEnabled) {
                        CacheItem.CacheState state;
                        // Downloading is offered only when the URI is not already queued,
                        // downloading, downloaded or playing in the cache.
                        boolean canDownload = audioCacheService != null
                                && (state = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // While the item streams, only a plain download is offered, not
                            // download-and-play.
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService != null
                            && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState state;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                            && (state = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is the current track only when the service holds this same playlist
                    // and the row is its current index; as a result isCurrentTrack true also means
                    // audioService is non-null in the checks that follow.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    // In this branch the playback state is read from the playlist's own state
                    // field, which applyPlaylistToService copies from the service.
                    AudioService.PlaybackState playerState = playlist.state;
                    // Play is offered unless this row is the current track and is already playing.
                    if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Preparing counts as playing for the pause entry, so a track that is
                        // still buffering can be paused.
                        if (playerState == AudioService.PlaybackState.Playing
                                || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache reports a stored copy for the URI.
                    if (item != null && audioCacheService.isCacheAvailable(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes a chosen context entry by group id; the item id is the playlist position set in
     * onCreateItemContextMenu. Item id -1 and unknown groups go to super, and every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 stores the item and opens the progress dialog; onPrepareDialog for
        // ID_GETTING_TRACK_INFO then starts the fetch for pendingTrackItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrackItem = selected;
                    showDialog(ID_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Setting a sound needs system-settings write access first; without it the user is
                // sent to the system screen, and onActivityResult with code 50 resumes the
                // request.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        setRingtoneAfterWriteSettings(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        setRingtoneAfterWriteSettings(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        setRingtoneAfterWriteSettings(3, itemId);
                    }
                }
                break;

            case 4:
                if (showShareOption) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildShareText(selected);
                            // Falls back to the app name when the built text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, categoryId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Download-and-play applies only to remote items that are not live streams; the play
            // PendingIntent is given to the cache service as its autoplay intent, directly when
            // bound, otherwise inside a DOWNLOAD intent that starts the service.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        // A fresh request code keeps this play request from being merged with one
                        // created for another track.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId,
                                selected.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.uri, false, true, playIntent);
                            } else {
                                // Without a bound service the request travels as intent extras:
                                // source URI, AUTOPLAY true and the autoplay PendingIntent.
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI",
                                        selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download: same remote, non-live check as group 11, but AUTOPLAY false and no
            // play intent.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI",
                                    selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.startDownload(selected.uri, false);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound service; there is no intent fallback as there is for
                // download and delete.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            // Stream and play take the same path; playTrack applies the cache's saved progress as
            // the seek position.
            case 14:
            case 15:
                playTrack(itemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; player type and cache use are set again before the action
                // is sent.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewind on the current track seeks the service to 0 and zeroes the saved progress; on
            // another track it only zeroes the saved progress, so the next playTrack sends SEEK_TO
            // 0. Either way the list is redrawn so the row's progress display updates.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // Without a bound cache service the delete is sent as a DELETE intent that
                        // starts the service with the item's URI.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev476632.app434497.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI",
                                    selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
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
        removeDialog(ID_TRACK_INFO);
    }

    /**
     * Called by fetch listeners with their result. The task and pending item are cleared at once,
     * and the dialog work is posted to the UI thread, where the progress dialog is removed, the
     * info fields are filled and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_GETTING_TRACK_INFO);
                    // Stats count only when non-null and not the same object as
                    // ListenerStats.empty(), compared by reference.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String eol = System.getProperty("line.separator");
                        // Example: item "Morning" with song title "Song A" gives "Morning", a line
                        // separator, another line separator, then "Song A".
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol;
                            trackInfoTitle += eol + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status reads online for any non-zero stats.status, followed by current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = "" +
                                getString(stats.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                eol +
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners,
                                        stats.maxListeners) + eol +
                                getString(R.string.metadata_bitrate,
                                        stats.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // A managed dialog is created once; onPrepareDialog runs on every showDialog
                    // and refreshes the views from these fields.
                    showDialog(ID_TRACK_INFO);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stores the pending request and asks the user to grant system-settings write access. OK opens
     * ACTION_MANAGE_WRITE_SETTINGS for this app's package with request code 50; onActivityResult
     * then rechecks canWriteSettings and continues with setRingtoneWithPermission.
     */
    private void setRingtoneAfterWriteSettings(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
                                startActivityForResult(settingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its enum name under
     * REPEAT_MODE in the private preferences file named
     * "com.mivorio.dev476632.app434497.SoundBoardActivity", and shows message through the shared
     * toast only when it is non-empty. The options-menu paths pass null and change the mode
     * silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save mode in preferences.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev476632.app434497.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously and returns only after the preference is stored.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Builds and shows an OK/Cancel dialog with one listener for both buttons; callers distinguish
     * them by the `which` argument, and back or outside touch reaches onCancel instead.
     */
    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener onButtonClick,
                                   DialogInterface.OnCancelListener onCancel) {
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClick)
                .setNegativeButton(android.R.string.cancel, onButtonClick)
                .setOnCancelListener(onCancel)
                .create();
        dlg.show();
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null gives false, and when
     * lastBadHtml is null every non-null value counts as different.
     */
    private boolean isDifferentFromLastHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Hands a replacement playlist to the service while keeping playback in step. If the service
     * already holds a playlist that does not match the field and is a different playlist, it
     * returns without changing anything; for the same playlist it carries the selected track over,
     * copies the playback state and installs the new instance. Both callers pass the field itself,
     * so the parameter and this.playlist are the same object.
     */
    private void applyPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!audioServicePlaylist.matches((Object) this.playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(playlist)) {
                        // The service is playing another playlist; leave it alone.
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise the current item is looked up in the new list, first with
                    // indexOf and then by URI. Example: the service sits at index 3 but its item
                    // is at index 5 in the reloaded list, so 5 is selected.
                    int selectedTrack = audioServicePlaylist.getCurrentIndex();
                    if (selectedTrack == -1 || !AudioItem.areSame(audioServicePlaylist
                            .getItem(selectedTrack), audioService.getCurrentItem())) {
                        // Try to select the track currently playing on the service playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectedTrack = playlist.indexOf(currentItem);
                            if (selectedTrack == -1) {
                                selectedTrack = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selectedTrack = -1;
                        }
                    }

                    // Select the track if it exists in the new playlist.
                    if (playlist.isValidIndex(selectedTrack)) {
                        playlist.setCurrentIndex(selectedTrack);
                    }
                }
                // The playlist's state field mirrors the service so the context menu's local
                // branch can read it without asking the service.
                playlist.state = audioService.getPlaybackState();
            }
            // Reached also when the service has no playlist yet, which gives it this one directly.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * statusText is kept so onSaveInstanceState can store it and onCreate can show it again after
     * recreation.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Plays a row through the service. The selection is set first and the item is fetched from the
     * adapter; nothing happens without both an item and a bound service. The PLAY intent carries
     * the index and, when the cache has an entry, a SEEK_TO value, for example 0 after a rewind.
     * The service is bound with the same intent when not yet bound.
     */
    private void playTrack(final int trackIndex) {
        // Make sure the correct track is selected before playing.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the item.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter
                .getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            // Copy playlist from this activity to the global playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);

            final Intent i = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            i.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(audioItem.uri);
                // 0 passes the check, so a rewound track is explicitly sent to the start; negative
                // values send no SEEK_TO extra at all.
                if (seekTo >= 0) {
                    i.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                }
            }
            startService(i);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleText = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands one track to SetRingtoneService after checks that each end in a toast: external
     * storage must be mounted, a playlist and valid item must exist, live streams are refused and
     * TYPE_RINGTONE needs a phone radio. ringtoneType must be one of the three RingtoneManager
     * constants, because getRingtoneTypeName throws for anything else.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Start service to convert the file to a ringtone.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder is sent with the item so the service receives the
                        // folder the item's URI belongs to.
                        ringtoneIntent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                            .LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast
                        .LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to a display string for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Starts expansion of the playlist from the four resource arrays. A playlist built without
     * tracks, with the same name and modes, is published as the manager's current first, and the
     * manager is told to save after expanding. The result comes back as PLAYLIST_EXPANDED or a
     * PlaylistManager ERROR broadcast, and the refresh item shows progress in the meantime.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev476632.app434497.Podcast19860.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast19860_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Podcast19860/podcast_playlist_44";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        // The shuffle mode is carried over from the current playlist or service; repeat starts
        // OFF, but the receiver later keeps the repeat mode of the playlist being replaced.
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast19860_Episode";
        Podcast19860_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast19860_track_files);
        expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast19860_track_titles);
        expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast19860_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast19860_track_types);
        expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME",
                "Podcast19860_playlist.json");
        expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshMenuItem();

    }

    /**
     * True only when the service is bound and holds the same playlist as this activity.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use, otherwise updates its playlist and cache, then restores
     * the saved scroll position. A pending auto-play request is honoured only when the service is
     * stopped, or paused on another playlist, and is cleared either way. Example: autoPlayTrack 4
     * with the service paused on this playlist plays nothing, and autoPlayTrack becomes -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast19860));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service is not passed on, so the adapter keeps whatever cache it
                // already has.
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistEqualsAudio = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isMatchTrack = audioService.isStopped();
                if (isMatchTrack ||
                        (audioService.isPaused() && !playlistEqualsAudio)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startFromBeginning = false;
            } else if (startFromBeginning) {
                boolean playlistEqualsAudio = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isMatchTrack = audioService.isStopped();
                if (isMatchTrack ||
                        (audioService.isPaused() && !playlistEqualsAudio)) {
                    playTrack(0);
                }
                startFromBeginning = false;
            }
        }
    }

    /**
     * Scrolls to the position savePlaylistState stored under "listIndex" in this activity's
     * private preferences, or to 0 when nothing is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int index = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's state
     * name and current index, into this activity's private preferences; onPause calls it on every
     * pause.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Order of preference: the playlist's mode, then the service's mode, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Expands the refresh item now if the menu exists; otherwise progressWhenReady stays true so
     * onCreateOptionsMenu expands it when it builds the menu.
     */
    private void showRefreshMenuItem() {
        boolean inactive = true;
        if (refreshMenuItem != null) {
            inactive = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = inactive;
    }

    /**
     * Clears the deferred request as well, so a menu rebuilt later does not show progress again.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Publishes the field as the manager's current playlist and asks the manager to save it to the
     * JSON file; the PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev476632.app434497.Podcast19860.PlaylistManager.action.SAVE",
                null, this, Podcast19860_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME",
                "Podcast19860_playlist.json");
        Podcast19860_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Before API 23 apps do not need runtime approval to write system settings, so true is
     * returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none, as on Wi-Fi-only devices.
        boolean hasTelephonyHardware = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephonyHardware;
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only and unmounted storage both give false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Applies playlist manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace the
     * playlist with the manager's current one, keeping the old repeat mode and the getShuffleMode
     * value, then update the service, adapter and menu; only the loaded case saves back to file
     * and only the expanded case collapses the refresh progress. PLAYLIST_NOT_LOADED starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.Podcast19860.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, because the comparison must be made
                // against the old playlist: true when the service has no playlist or holds this
                // activity's one.
                final boolean audioServiceIsThisActivitysPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist()
                                        .isSamePlaylist(playlist));
                // OFF when there was no previous playlist.
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Podcast19860_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // A loaded playlist plays with the repeat mode of the one it replaces and the
                    // shuffle mode from getShuffleMode, regardless of what the file held. It is
                    // saved back to file afterwards.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    savePlaylistToFile();
                    // When the service was idle or on this playlist, it is handed the new instance
                    // as well.
                    if (audioServiceIsThisActivitysPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so items such as goto_current_track reflect the
                    // new playlist.
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev476632.app434497.Podcast19860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Rather than notify user, just have the service expand from the JSON indicated.
                expandPlaylist();

            } else if ("com.mivorio.dev476632.app434497.Podcast19860.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean audioServiceIsThisActivitysPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist()
                                        .isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Podcast19860_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    if (audioServiceIsThisActivitysPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Collapsed even when the manager had no playlist, so the progress indicator does
                // not stay open.
                collapseRefreshAction();
            } else if ("com.mivorio.dev476632.app434497.Podcast19860.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev476632.app434497.Podcast19860.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the sender must use the enum's exact
                    // names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        // Only ERROR_EXPANDING needs UI work: it stops the refresh progress; other
                        // statuses are ignored.
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the list, a deletion of a track in
     * this playlist shows a toast, a load of either cache file starts a new CacheSyncTask and
     * redraws, and non-empty error messages are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast19860.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent
                        .getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                // Only the two cache files this activity selects in cacheServiceConnection trigger
                // a sync; loads of other files are ignored.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                         fileName.equals("Podcast19860_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    final RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do when a download is cancelled.

            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast19860.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to audio service broadcasts, but only while the service plays this activity's
     * playlist; everything else returns at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) return;

            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int playerType = intent
                        .getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates go to the seek bar and time text only when seekBar is set;
                // onStop sets it to null.
                if (seekBar != null) {
                    int position = intent
                            .getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatTime(position));
                }

            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Nothing to do, since no 'now playing' controls exist.

            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                // An error message replaces the track title text and is kept in statusText.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives RINGTONE_SET and ERROR from SetRingtoneService and takes no action for either.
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

    /**
     * Connects the activity to AudioService. On connect the service is taken from the binder's
     * reference; if the service has no tracks it receives this playlist, and if it already plays
     * the same playlist the activity adopts the service's instance so list state matches playback.
     * A sync and any pending auto-play follow. Auto-play here does not apply refreshAdapter's
     * stopped or paused check.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioItemsPlaylist = audioService.getPlaylist();
                if ((audioItemsPlaylist == null ||
                        audioItemsPlaylist.size() == 0)) {
                    audioService.setPlaylist((Playlist) playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else {
                    // A different non-empty playlist on the service is left untouched.
                    if (playlist.isSamePlaylist(audioItemsPlaylist)) {
                        playlist = audioItemsPlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioItemsPlaylist);
                        }
                    }
                }

                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }

            // Rebuilds the options menu, since goto_current_track depends on the bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connects the activity to AudioCacheService. On connect it selects "audio_cache.dat" as the
     * active file, preloads "Podcast19860_cache.dat", gives the cache to the adapter and starts a
     * sync. On disconnect the adapter loses its cache, so rows stop showing cache state.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder cacheServiceBinder) {
            ServiceBinder binder = (ServiceBinder) cacheServiceBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast19860_cache.dat");
            if (audioService != null) {
                if (playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setUseCache(true);
                }
            }
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheSnapshot = null;
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Handles the player buttons. Play and pause and stop go to the service as intents; prev and
     * next move the local selection when the service is not on this playlist and otherwise ask the
     * service. Shuffle toggles only the playlist's mode, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, with a null mode counted as OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Copy playlist from this activity to the global playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent i = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Starts from the playlist's current index, or index 0 when there is no
                    // playlist.
                    i.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    startService(i);
                    getEventPrefix();
                    getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {

                    // Pause button click.
                    Intent i = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {

                    // Stop button click.
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);

                }
            } else if (id == R.id.prev) {
                // Without the service on this playlist, prev and next only move the selection and
                // redraw; nothing starts playing.
                if (!isCurrentPlaylistActive()) {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                } else {

                    // Prev Button click.
                    Intent i = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(i);

                }
            } else if (id == R.id.next) {
                if (!isCurrentPlaylistActive()) {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                } else {

                    // Next Button click.
                    Intent i = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.indicator_shuffle) {
                String status;
                // The toggle reads getShuffleMode, so without a playlist the service's or default
                // mode decides which message is shown while nothing is changed.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    status = getString(R.string.audio_shuffle_is_on);
                    if (playlist != null) {
                        playlist.shuffleMode = shuffleMode;
                    }
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    status = getString(R.string.audio_shuffle_is_off);
                    if (playlist != null) {
                        playlist.shuffleMode = shuffleMode;
                    }
                }
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                statusToast.setText(status);
                statusToast.show();

            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Loads the banner into contentAdLayout after the superclass has run its own delayed-ad
     * handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false to the superclass for custom window colour handling.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // Returns false: this list screen does not report itself as a detail activity.
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title used by the analytics helpers; the same string is the toolbar title.
        return getString(R.string.Podcast19860_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // Every view looked up later, such as recycler, track_title and time_current, comes from
        // the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
        // -1 reports are ignored, so toolbarColor keeps its previous value.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Sets up the list and restores saved fields, then picks the playlist source. If the manager
     * is already loading, no new load starts; otherwise an expandable playlist is loaded from file
     * with a one-day maximum age, or 0 when a track info dialog or fetch was open, and a
     * non-expandable one is built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19860_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView is told its own size does not depend on its items, so item changes do
        // not re-measure it.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore any playlist data.
        boolean reattached = false;
        if (savedInstanceState != null) {
            // Track info state is restored before the playlist is chosen, because showingTrackInfo
            // and the reattached flag affect the maximum age passed to loadPlaylist.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            reattached = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The launch intent's auto-play track is read only on a fresh start, so recreation does
        // not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFromBeginning = false;
        if (Podcast19860_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // Both fields get the same isExpandable result on a fresh start; after recreation
                // the restored values are kept.
                playlistExpandable =
                        refreshNeeded =
                                Playlist.isExpandable(this, R.array.Podcast19860_track_types,
                                        R.array.Podcast19860_track_files);
            }
            if (Podcast19860_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        } else {
            // No existing playlist; create a new one from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19860_track_types,
                    R.array.Podcast19860_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                loadPlaylist((!showingTrackInfo && !reattached) ? 24 * 60 * 60 * 1000 : 0);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Podcast19860/podcast_playlist_44";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Podcast19860_track_files
                        , R.array.Podcast19860_track_titles, R.array.Podcast19860_track_descriptions
                        , R.array.Podcast19860_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast19860_Episode";
                // The directly built playlist needs no manager broadcast, so the adapter is filled
                // right away.
                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));

        // The display rotation is stored in the rotation field, which otherwise stays -1.
        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Managed dialog id for the finished track info dialog.
     */
    private static final int ID_TRACK_INFO = 2;

    /**
     * Managed dialog id for the indeterminate progress dialog shown while info is fetched.
     */
    private static final int ID_GETTING_TRACK_INFO = 3;

    /**
     * Text last shown as the track title; saved and restored with instance state.
     */
    private String statusText;

    private int rotation = -1;

    /**
     * Creates the two managed dialogs. The progress dialog's cancel stops the running fetch, and
     * the info dialog clears showingTrackInfo on OK or cancel. Managed dialogs are kept until
     * removeDialog, which is why new info removes the old dialog before showing it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case ID_GETTING_TRACK_INFO:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Without a running task the cancel only dismisses the dialog.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(ID_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                break;

            case ID_TRACK_INFO:
                // Inflated with a null parent because the dialog supplies its own window.
                trackInfoView = LayoutInflater.from(Podcast19860.this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                        }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * ID_TRACK_INFO fills the info views from the fields: each of artist, album, year, status and
     * description shows its heading, divider and text only when non-empty and hides all three
     * otherwise, and the title falls back to track_has_no_title. ID_GETTING_TRACK_INFO starts the
     * fetch, so each showing of the progress dialog begins one request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ID_TRACK_INFO:
                // Nothing is filled unless showingTrackInfo is set and the view has been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // scrolling before measurement would have no content to scroll.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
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
                break;

            case ID_GETTING_TRACK_INFO:
                // A live stream gets a remote fetch unless its URI equals lastBadHtml, in which
                // case the info shows at once with empty stats. Other items take the prefetch
                // route: assets through AssetInfoLoader, anything else through StreamMetadataTask.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    boolean usePrefetch = false;
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrackItem = item;
                            // The fetch listener is given this activity and the item.
                            RemoteTrackInfoTask.FetchListener remoteTrackInfoListener =
                                    new Podcast19860$15(this, item);
                            RemoteTrackInfoTask remoteTask =
                                    new RemoteTrackInfoTask(remoteTrackInfoListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        usePrefetch = true;
                    }
                    if (usePrefetch) {
                        pendingTrackItem = item;
                        TrackInfoListener prefetchListener =
                                new Podcast19860$16(this, item);
                        if (item.isAsset()) {
                            AssetInfoLoader assetLoader = new AssetInfoLoader(prefetchListener);
                            trackInfoTask = assetLoader;
                            try {
                                // Asset paths are the playlist folder, a slash and the item URI;
                                // an empty or null folder uses the URI alone.
                                String title = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    title = folder + "/" + title;
                                }
                                assetLoader
                                        .execute(getAssets().openFd(title));
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ListenerStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask metadataTask = new StreamMetadataTask(prefetchListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                    }
                } else if (uiHandler != null) {
                    // With no item to fetch, the progress dialog is removed in a posted Runnable,
                    // which runs after this prepare call has returned.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(ID_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration-change path; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the track info fields and list flags so onCreate can rebuild the dialogs and refresh
     * state after recreation. The pending item is written only when present, and the scroll offset
     * is read from the live view only while the info dialog is open, so otherwise onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save playlist data in case of orientation change.

        // boolean startProgressWhenActionReady
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        // boolean refreshNeeded
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        // boolean playlistExpandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // String statusText
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and playback info to preferences on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Binds AudioService with BIND_AUTO_CREATE, which creates it if needed, and both starts and
     * binds AudioCacheService so it can outlive the binding; if the cache is already bound, its
     * files are reselected instead. Then registers each receiver that is not yet registered.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Start and/or bind the background audio service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioIntent = new Intent(
                    "com.mivorio.dev476632.app434497.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStartRequested) {
            cacheServiceStartRequested = true;
            Intent cacheServiceIntent = new Intent(
                    "com.mivorio.dev476632.app434497.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheServiceIntent);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // client while bound.
            bindService(cacheServiceIntent, cacheServiceConnection,
                    BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast19860_cache.dat");
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev476632.app434497.Podcast19860.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast19860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast19860.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast19860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast19860.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Tears down in order: save an expandable playlist unless the manager is already saving,
     * cancel the sync, unbind the audio service, detach the adapter's cache, request a cache save,
     * unbind the cache service, unregister the receivers and drop view references.
     * requestSaveCache runs before audioCacheService is set to null so it receives the bound
     * instance.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the expandable playlist back to its file.
        if (playlistExpandable && !Podcast19860_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The adapter drops its cache reference before the cache service is unbound.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStartRequested = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleText = null;
        seekBar = null;
        collapseRefreshAction();
    }

    /**
     * Cancels a fetch still in flight so its callbacks do not act on a destroyed activity, then
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types from setRingtoneWithPermission; a grant
     * calls setAsRingtone for pendingTrackIndex and a denial does nothing. Both pending fields are
     * cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen from setRingtoneAfterWriteSettings; access granted
        // there resumes the pending request, still subject to the storage permission check.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only expandable playlists are refreshed after a restart: EXPANDED status runs the expansion
     * again, SAVED reloads the file with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload and/or reexpand the playlist, if expandable.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus expandedState = Podcast19860_PlaylistManager.readStatus(this);
            if (expandedState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandedState == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and the playlist has
     * a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subscriptionsMenuItem =
                menu.findItem(R.id.goto_current_track);
        if (subscriptionsMenuItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isThisPlaylistsItem = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isThisPlaylistsItem && currentTrackIndex != -1) {
                    visible = true;
                }
            }
            subscriptionsMenuItem.setVisible(visible);

        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, keeps the share item in the action bar when there is room or
     * removes it, and keeps the refresh item only when refreshNeeded. A deferred progress request
     * from showRefreshMenuItem is honoured once the refresh item has been found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the options menu; cases that do not set handled, such as both shuffle entries, also
     * pass the item to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {

                    // Stop Button click.
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);

                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;

            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                break;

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

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Opens the episode screen at the service's current track when it plays this playlist;
            // otherwise shows no_current_track, and either way the item counts as handled.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isThisPlaylistsItem = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (isThisPlaylistsItem && currentTrackIndex != -1) {
                        // Start the item activity.
                        Intent newIntent = new Intent(this,
                                Podcast19860_Episode.class);

                        // Close all activities up to the saved state.
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        newIntent.putExtra("TRACK_INDEX", currentTrackIndex);

                        Podcast19860_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(newIntent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            // While the service is active, shares its now-playing text, unless that equals the
            // no_track string, followed by the current item's URI; otherwise it uses
            // buildShareText for the playlist's current item, with the app name as the last
            // fallback. Example: now playing "Ep 2" gives the listening_to text for "Ep 2", a
            // space, then the URI.
            case R.id.share:
                handled = true;
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    final AudioItem selectedItem =
                            audioService.getCurrentItem();
                    if (selectedItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += selectedItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selected =
                            playlist.getCurrentItem();
                    text = buildShareText(selected);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, categoryId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Background reconciliation of cache entries with the disk and with playback. For each
     * playlist item with a cache entry, a keep-on-disk file that is missing loses the flag; a
     * DOWNLOADED entry gains the flag if its file exists or is reset to NONE; a QUEUED remote
     * non-live item restarts its download when downloads are allowed; and PLAYING or STREAMING on
     * any item other than the service's current one becomes STOPPED. The result says whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean notifyContentChanged = false;
            // A local copy, so onStop setting the field to null during the loop does not affect
            // this pass.
            final AudioCacheService audioCacheService = Podcast19860.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // When external storage is unavailable every file check fails, so flagged entries
                // lose keep-on-disk and DOWNLOADED entries are reset to NONE.
                boolean checkSDCard = StorageUtils.isExternalStorageAvailable();
                boolean fixStuckItems = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isThisPlaylistsItem = playlist
                            .isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is the comparison
                    // target for match.
                    AudioItem selectedItem = isThisPlaylistsItem ?
                            (AudioItem) audioService.getCurrentItem()
                            : AudioItem.empty();
                    int childCount = playlist.size();
                    for (int i = 0; i < childCount; i++) {
                        // Checked per item, so cancel(true) from onStop stops the loop at the next
                        // item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = (AudioItem) playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean match = item.isSameAs(selectedItem);
                            if (audioCacheService.hasCacheItem(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.keepOnDisk) {
                                    boolean mountedBit = checkSDCard &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName
                                                    .length() > 0 &&
                                            new File(audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                                    .exists();
                                    if (! mountedBit) {
                                        // The downloaded file can't be found any more.
                                        audioCacheService.setKeepOnDisk(fromUri, false);

                                        notifyContentChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean mountedBit = checkSDCard &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName
                                                    .length() > 0 &&
                                            new File(audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                                    .exists();
                                    if (mountedBit) {
                                        // File exists on SD card.
                                        audioCacheService.setKeepOnDisk(fromUri, true);
                                    } else {
                                        // Remove from the database.
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    notifyContentChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (fixStuckItems && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isThisPlaylistsItem || !match) {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        notifyContentChanged = true;
                                    }
                                }
                            }

                            // The service's current track in this playlist is marked STREAMING,
                            // PLAYING or PAUSED to match the service; a stopped service leaves its
                            // state as it is.
                            if (isThisPlaylistsItem && match) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                        notifyContentChanged = true;
                                    } else {
                                        audioCacheService.setState(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                        notifyContentChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    notifyContentChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service is bound; only validate the cache entries.
                    int childCount = playlist.size();
                    for (int i = 0; i < childCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = (AudioItem) playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (audioCacheService.hasCacheItem(fromUri)) {

                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.keepOnDisk) {
                                    boolean mountedBit = checkSDCard &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName
                                                    .length() > 0 &&
                                            new File(audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                                    .exists();
                                    if (!mountedBit) {
                                        audioCacheService
                                                .setKeepOnDisk(fromUri, false);
                                        notifyContentChanged = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean mountedBit = checkSDCard &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName
                                                    .length() > 0 &&
                                            new File(audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                                    .exists();
                                    if (mountedBit) {
                                        audioCacheService.setKeepOnDisk(fromUri, true);
                                    } else {
                                        // Remove from the database.
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    notifyContentChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }


            // Boxed to Boolean for onPostExecute.
            return notifyContentChanged;
        }

        @Override
        protected final void onCancelled() {
        }


        /**
         * Redraws the list on the UI thread only when the pass changed something and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (isCancelled()) {
                return;
            }
            Boolean notifyContentChanged = (Boolean) result;
            if (notifyContentChanged) {
                if (recyclerView != null) {
                    final RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Toggles the elapsed time text on and off.
    private BlinkTimer statusBlinker = new BlinkTimer(
            new Runnable() {

                // Each tick flips the time text's visibility; the first tick, with blinkVisible
                // false, hides it, and the next shows it again.
                @Override
                public void run() {
                    if (timeCurrentText != null) {
                        if (blinkVisible) {
                            timeCurrentText.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentText.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }

                }
            });

    /**
     * The view is looked up once and reused while the field stays set.
     */
    private void setTimeText(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    /**
     * Copies the service position to the seek bar and time text and reposts itself every 1000 ms
     * while the service is playing, so the updates stop on their own when playback stops. A
     * position of -1 is shown as "0:00".
     */
    private Runnable seekBarUpdater =
            new Runnable() {

                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int position = audioService.getPosition();
                            if (position != -1) {
                                seekBar.setProgress(position);
                                setTimeText(TimeFormatter.formatTime(position));
                            } else {
                                seekBar.setProgress(position);
                                setTimeText("0:00");
                            }
                            boolean isPlaying = audioService.isPlaying();
                            if (isPlaying) {
                                seekBar.postDelayed(seekBarUpdater, 1000);
                            }
                        }
                    }
                }
            };
}
