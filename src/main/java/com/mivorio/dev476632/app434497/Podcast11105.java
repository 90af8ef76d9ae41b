/*
 * Runs a podcast episode list screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, rewind, download, delete and share
 * requests to AudioService and AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers, and onStop unbinds the services and unregisters the receivers.
 * Loading and expanding the playlist happen in Podcast11105_PlaylistManager, and its broadcasts
 * replace the playlist field and resync it with the audio service. CacheUpdateTask compares each
 * track's cache entry with the files on disk and with the player's state, and dialogs 2 and 3
 * fetch and show track details.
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
 * The activity is its own click listener for the player buttons and its own listener for row
 * clicks and row context menus. updateRecyclerAdapter passes it to PlaylistAdapter three times,
 * once for each of these roles.
 */
public class Podcast11105 extends MivorioActivity implements
            View.OnClickListener,
            PlaylistAdapter.EpisodeClickListener,
            PlaylistAdapter.ContextMenuListener {

    /**
     * Set in onStart when the cache service is started and bound, and cleared in onStop. Together
     * with cacheServiceBound it keeps onStart from binding a second time while the first bind has
     * not yet reached onServiceConnected.
     */
    private boolean cacheServiceStarted;
    /**
     * Assigned in cacheConnection.onServiceConnected and nulled in onStop, so every caller checks
     * it for null before use.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Handles the cache broadcasts registered in onStart. STATUS_CHANGE and LOADED redraw the
     * list, LOADED also starts a new reconciliation pass, DELETED shows a toast for this
     * playlist's files and ERROR shows the service's message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The intent names no row, so the whole list is redrawn.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }

            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(fromUri);
                    // A toast appears only when the deleted URI is in this playlist, which means
                    // indexOfUri returned something other than -1. Deletions of other screens'
                    // files stay silent.
                    if (index != -1) {
                        Toast.makeText(Podcast11105.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }

            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (filename != null) {
                    // These are the two file names that cacheConnection and onStart pass to
                    // setActiveFile and preloadFile. A load of either file may change any entry,
                    // so the whole reconciliation pass runs again before the redraw.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast11105_cache.dat")) {
                        startCacheUpdate();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast11105.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Runs off the UI thread and walks every playlist item to bring its cache entry in line with
     * the disk and the player. It returns true when a visible state changed, and only then does
     * onPostExecute redraw. onStop cancels it, and the loop checks isCancelled before each item.
     */
    final class CacheUpdateTask extends AsyncTask {

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // The field is read once into a local. An onStop on the UI thread can null the field
            // mid-pass, and this keeps one reference for the whole loop.
            AudioCacheService cacheService = Podcast11105.this.cacheService;
            boolean result = false;

            if (playlist != null && cacheService != null) {
                // When external storage is unusable, every fileExists below is false. Entries that
                // claim a file on disk are then cleared or reset.
                boolean canUseDownloads = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();

                // With the audio service bound, the pass also writes the playing track's live
                // state. The branch at 204 does only the disk checks.
                if (audioService != null) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, playingCurrentPlaylist is false, so the
                    // combined test playingCurrentPlaylist && playingCurrentTrack stays false
                    // whatever isSameAs returns.
                    AudioItem trackAudioItem = playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playingCurrentTrack = item.isSameAs(trackAudioItem);

                            if (cacheService.hasCacheItem(uri)) {
                                CacheItem snapshot = cacheService.getCacheItem(uri);
                                boolean needUiUpdate = false;
                                // There are two disk checks. A keepOnDisk entry whose file is gone
                                // loses the flag. A DOWNLOADED entry without the flag gains it if
                                // its file exists, or drops to NONE if not. For example, a
                                // DOWNLOADED entry whose file was removed from outside becomes
                                // NONE, and the row loses its downloaded look.
                                if (snapshot.keepOnDisk) {
                                    boolean fileExists = canUseDownloads && fileExistsInCache(cacheService, snapshot.fileName);
                                    if (!fileExists) {
                                        cacheService.setKeepOnDisk(uri, false);
                                        needUiUpdate = true;
                                    }
                                } else if (snapshot.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = canUseDownloads && fileExistsInCache(cacheService, snapshot.fileName);
                                    if (fileExists) {
                                        cacheService.setKeepOnDisk(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUiUpdate = true;
                                }

                                CacheItem.CacheState cacheState = snapshot.state;
                                // A QUEUED entry starts its download only when downloads are
                                // allowed and the item is downloadable and not a live stream.
                                // Otherwise it stays QUEUED for a later pass.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && !(playingCurrentPlaylist && playingCurrentTrack)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needUiUpdate = true;
                                }

                                if (needUiUpdate) {
                                    result = true;
                                }
                            }

                            // For the track the service is playing now, the cache state mirrors
                            // the player: playing gives STREAMING or PLAYING, and paused gives
                            // PAUSED. In any other case canUpdate stays false and the NONE value
                            // is never written.
                            if (playingCurrentPlaylist && playingCurrentTrack) {
                                CacheItem.CacheState newState;
                                boolean canUpdate = false;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    canUpdate = true;
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    canUpdate = true;
                                } else {
                                    newState = CacheItem.CacheState.NONE;
                                }

                                if (canUpdate) {
                                    cacheService.setState(uri, newState);
                                    result = true;
                                }
                            }
                        }
                    }
                }

                else {
                    // With no audio service bound, only the disk checks run. Playing states are
                    // left as they are.
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.hasCacheItem(uri)) {
                                CacheItem snapshot = cacheService.getCacheItem(uri);
                                boolean needUiUpdate = false;
                                if (snapshot.keepOnDisk) {
                                    boolean fileExists = canUseDownloads && fileExistsInCache(cacheService, snapshot.fileName);
                                    if (!fileExists) {
                                        cacheService.setKeepOnDisk(uri, false);
                                        needUiUpdate = true;
                                    }
                                } else if (snapshot.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = canUseDownloads && fileExistsInCache(cacheService, snapshot.fileName);
                                    if (fileExists) {
                                        cacheService.setKeepOnDisk(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUiUpdate = true;
                                }

                                if (needUiUpdate) {
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // doInBackground returns an autoboxed boolean on every path, so this cast always
            // succeeds. After cancel, AsyncTask calls onCancelled instead of this method.
            boolean result = (Boolean) resultObject;
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Holds the most recently started pass, which onStop cancels and clears.
     */
    private CacheUpdateTask cacheUpdateTask;
    private CacheSnapshot cacheSnapshot;

    /**
     * Static, so it is shared by every instance. It decides whether the download and
     * download-and-play entries can appear in the row context menu.
     */
    private static boolean showDownloadOptions = true;
    private static MivorioActivity.ParentChecker _parentNavigator = new MivorioActivity.ParentChecker();

    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset of the track info dialog. onSaveInstanceState saves them and onCreate
     * restores them, so the dialog can be refilled after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose details are being fetched for dialog 3. It is saved under "GettingTrackInfo",
     * and a non-null value after recreation makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;

    TrackInfoTask trackInfoTask;
    /**
     * Written by TrackFetchListener.onError and read by isNewHtml. It is volatile so that a write
     * from any thread is seen by the next read.
     */
    volatile String lastBadHtml;

    private AudioService audioService;
    private boolean playlistExpandable;
    /**
     * When true, updateRecyclerAdapter or audioConnection starts track 0 once both playlist and
     * service are present, and then clears it.
     */
    private boolean startFromBeginning;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;

    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner should start once the refresh menu item exists. It is saved
     * across recreation and consumed by onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for playlists
     * that can be expanded.
     */
    private boolean needRefreshAction;

    boolean showingTrackInfo;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    private String statusText;

    /**
     * The ringtone request and playlist position waiting on a permission step, with -1 meaning
     * none. They survive the rationale dialog and the system settings screen and are cleared once
     * the step ends.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemId = -1;

    /**
     * Opens the episode screen for the tapped row. The playlist goes through the manager's static
     * current-playlist slot rather than the intent, and AdLoader launches the activity through
     * ActivityLauncher after its interstitial step.
     */
    @Override
    public void onEpisodeClick(int position) {

        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast11105_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast11105_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Builds a row's context menu. The group id carries the action and the item id carries the row
     * position, and onContextItemSelected reads both back. A track that can play now gets play,
     * pause, stop, rewind and delete entries. Any other track gets download, cancel, stream,
     * pause, stop and rewind entries. Share is added to both kinds of menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // The row counts as current only when the service holds this same playlist and the
                // position is its current index.
                boolean trackIsCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);

                // This branch is for tracks that play without a download: no item, not
                // downloadable, a local file, or a file already cached. For example, a cached
                // episode takes this branch even though it is downloadable.
                if (item == null || !item.isDownloadable() || item.isLocalFile() || cacheService.isCacheAvailable(item.uri)) {
                    AudioService.PlaybackState playbackState = playlist.state;
                    // Play is hidden only while this exact row is Playing. A paused or stopped
                    // current row and every other row keep it.
                    if (!trackIsCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }

                    if (trackIsCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        // Rewind makes sense only once playback has moved past position 0.
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For rows that are not current, rewind depends on the progress the cache
                        // service saved for the URI.
                        int progress = cacheService.getProgress(item.uri);
                        if (progress > 0) {
                            contextMenu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    if (item != null && cacheService.isCacheAvailable(item.uri)) {
                        contextMenu.add(MENU_GROUP_DELETE_FILE, position, 0, R.string.audio_context_menu_delete);
                    }
                } else {
                    if (showDownloadOptions) {
                        boolean canDownload = false;
                        String cacheKey = item.uri;
                        if (cacheService != null) {
                            CacheItem.CacheState cacheState = cacheService.getState(cacheKey);
                            // Download is offered unless the entry is QUEUED, DOWNLOADING,
                            // DOWNLOADED or PLAYING. For example, a STREAMING entry still gets
                            // plain download, but download-and-play is hidden by the check at 363.
                            canDownload = cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING &&
                                    cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                        }

                        if (canDownload) {
                            if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean inProgress = false;
                    String cacheKey = item.uri;
                    if (cacheService != null) {
                        CacheItem.CacheState cacheState = cacheService.getState(cacheKey);
                        inProgress = cacheState == CacheItem.CacheState.DOWNLOADING;
                    }
                    if (inProgress) {
                        contextMenu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered unless the entry is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING. A QUEUED entry can still be streamed.
                    boolean canStream = false;
                    String cacheKey2 = item.uri;
                    if (cacheService != null) {
                        CacheItem.CacheState cacheState = cacheService.getState(cacheKey2);
                        canStream = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING &&
                                cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        contextMenu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // This branch asks the service directly for playing or paused, where the
                    // cached branch reads playlist.state.
                    if (trackIsCurrent && audioService.isPlaying()) {
                        contextMenu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (trackIsCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progress = cacheService.getProgress(item.uri);
                        if (progress > 0) {
                            contextMenu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
            }

            if (shareEnabled) {
                contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stays -1 until onCreate computes the activity index. It is passed to AppUtils.getAppName for
     * the share fallback text.
     */
    int colorTheme = -1;
    private int toolbarColor;

    private PlayMode playerType = PlayMode.STREAM;

    /**
     * One Toast object is reused for the shuffle and repeat messages, and its text is replaced
     * before each show.
     */
    private Toast toast = null;

    private int invalidSeekPosition = -536870913;
    private int invalidDuration = -536870913;

    /**
     * True only between onServiceConnected and onStop's unbind. onStop unbinds only when this is
     * set.
     */
    private boolean audioServiceConnected = false;
    /**
     * Set before each bindService call, so onStart does not bind again while a connection is still
     * pending. Cleared together with audioServiceConnected in onStop.
     */
    private boolean audioServiceBindRequested = false;

    /**
     * These flags gate the ringtone, notification and alarm groups in onContextItemSelected. They
     * start false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean shareEnabled =
            true;
    private boolean shareMenuEnabled =
            true;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     * onTrackInfoLoaded and onPrepareDialog rely on this.
     */
    private final Handler handler = new Handler();

    /**
     * Toggled on each progressBlinker tick to alternate the time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Group ids identify the action of a context menu entry, while the item id holds the playlist
     * position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    /**
     * Request codes 1 to 3 serve both as the requestPermissions code and as the ringtone kind in
     * checkStoragePermissionThenSet and onRequestPermissionsResult. Code 50 marks the return from
     * the write-settings screen in onActivityResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Second step of setting a track as a sound, after write-settings access is confirmed. If
     * storage permission is held, it sets the sound at once. Otherwise it asks, with ringtoneType
     * as the request code, and the answer arrives in onRequestPermissionsResult. For example,
     * ringtoneType 2 and item 5 with no permission end up calling setAsRingtone(5,
     * TYPE_NOTIFICATION) after the grant.
     */
    private void checkStoragePermissionThenSet(int ringtoneType, int itemId) {
        pendingRingtoneType = ringtoneType;
        pendingItemId = itemId;

        int permissionResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The rationale dialog appears only when the platform reports that the user has declined
        // before. Otherwise the request goes straight to the system prompt.
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast11105.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Positive asks for the permission using the stored
                                // pendingRingtoneType. Negative, or any other button, drops the
                                // pending request.
                                int result = which;
                                switch (result) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Podcast11105.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRingtoneType = -1;
                                        pendingItemId = -1;
                                        break;
                                    }

                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingItemId = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                // The request code is the ringtone kind, so onRequestPermissionsResult can tell
                // the three requests apart.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The request is finished, so the pending values return to -1.
            pendingRingtoneType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the manager service to read the playlist JSON, passing maxAge in milliseconds. The
     * result comes back as a broadcast that PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.action.LOAD", null, this, Podcast11105_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11105_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Each call creates and runs a new pass. It is called on cache connect, on audio connect and
     * on a LOADED broadcast, and the field keeps only the latest pass.
     */
    private void startCacheUpdate() {
        cacheUpdateTask = new CacheUpdateTask();
        if (cacheUpdateTask != null) {
            cacheUpdateTask.execute();
        }
    }

    /**
     * Binds the current playlist and cache to the list, creating the adapter on first use and
     * updating it afterwards. Then it restores the saved scroll row and may start playback.
     * Without an audio service the playback step is skipped, and audioConnection performs it on
     * connect.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with the row layout. Later calls only swap in the new
        // playlist and, if bound, the cache.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            cacheService,
                            R.layout.podcast_list_row_podcast11105
                    ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }

        // The saved row from saveListState is restored after each rebind, so a reloaded list keeps
        // its place.
        restoreScrollPosition();

        // Start playing first track?
        if (playlist != null && audioService != null) {
            // A requested autoplay track takes priority over starting from the beginning, and it
            // is consumed here whether or not it played.
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist,
                // so a track already playing is never interrupted. For example, with the service
                // playing this playlist, autoPlayTrack 3 is dropped without effect.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!startFromBeginning) {
                // When neither autoplay nor start-from-beginning is requested, the method returns
                // here.
                return;
            } else {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            startFromBeginning = false;
        }
    }

    /**
     * The order comes from the playlist when there is one, then from the service, and falls back
     * to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = null;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playbackOrder = audioService.getShuffleMode();
                } else {
                    playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playbackOrder;
    }

    /**
     * Called when a track info fetch ends, possibly off the UI thread. It clears the fetch state
     * and posts the UI work to handler. The posted code closes progress dialog 3, composes the
     * title and listener statistics, stores them in the trackInfo fields and shows dialog 2.
     */
    void onTrackInfoLoaded(final AudioItem item, final ListenerStats listenerStats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Posting keeps removeDialog and showDialog on the main thread whatever thread delivered
        // the result.
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            String shoutcast;

                            // Compared by reference with ListenerStats.empty(), which is the value
                            // passed when there are no statistics.
                            if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                                String lineEnding = System.getProperty("line.separator");
                                trackInfoTitle = item.title;

                                // The stream's song title follows the item title after a blank
                                // line. For example, title "Live" and song "Tune" give "Live", two
                                // line separators, then "Tune".
                                if (listenerStats.getSongTitle().length() > 0) {
                                    trackInfoTitle += lineEnding + lineEnding;
                                    trackInfoTitle += listenerStats.getSongTitle();
                                }

                                // A status of 0 reads as offline and any other value as online.
                                // The listener, peak, max and bitrate lines are appended after it,
                                // one per line.
                                shoutcast = getString(listenerStats.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);

                                shoutcast += lineEnding + getString(R.string.metadata_current_listeners, listenerStats.currentListeners,
                                        listenerStats.uniqueListeners);

                                shoutcast += lineEnding + getString(R.string.metadata_peak_listeners, listenerStats.peakListeners);

                                shoutcast += lineEnding + getString(R.string.metadata_max_listeners, listenerStats.maxListeners);

                                shoutcast += lineEnding + getString(R.string.metadata_bitrate, listenerStats.bitrate);

                            } else {
                                trackInfoTitle = item.title;
                                shoutcast = "";
                            }

                            trackInfoShoutcast = shoutcast;

                            // These three are emptied, so showTrackInfoSection hides the artist,
                            // album and year sections.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";

                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showDialog(2) runs onPrepareDialog, which copies these fields into
                            // the dialog's views.
                            showDialog(2);

                            isNewHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument. Dismissing
     * with back goes to cancelListener, so every way out of the dialog reaches a handler.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Resolves the cache file name to a path through the service and checks it on disk. A null or
     * empty name returns false without touching the file system.
     */
    private boolean fileExistsInCache(AudioCacheService cacheService, String filePath) {
        if (cacheService != null && filePath != null && filePath.length() > 0) {
            File file = new File(cacheService.getFilePath(filePath));
            return file.exists();
        }
        return false;
    }

    /**
     * Builds the share text for an item as title, then a bracket with artist, album and date, then
     * the URI, all wrapped in the listening_to string. For example, title "Ep 1", artist "Ann",
     * album "Show", no year and URI "u" give "Ep 1 (Ann, Show) u". An item with no title gives
     * just its URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            nowPlayingText = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The bracket appears only when at least one of artist, album or year is present, and
            // commas separate the parts that exist.
            if (hasArtist || hasAlbum || hasYear) {
                nowPlayingText += " (";
                if (hasArtist) {
                    nowPlayingText += artist;
                    if (hasAlbum) {
                        nowPlayingText += ", " + album;
                    }
                    if (hasYear) {
                        // The year string is parsed into a Date and shown as a date with an
                        // abbreviated month, in the device's locale.
                        Date parsedDate = DateParser.parse(year);
                        nowPlayingText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                } else if (hasAlbum) {
                    nowPlayingText += album;
                    if (hasYear) {
                        Date parsedDate = DateParser.parse(year);
                        nowPlayingText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                } else if (hasYear) {
                    Date parsedDate = DateParser.parse(year);
                    nowPlayingText += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                }
                nowPlayingText += ")";
            }
            if (nowPlayingText.length() > 0) {
                nowPlayingText += " ";
            }
            nowPlayingText += item.uri;

        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            // With no title, only the URI is used.
            nowPlayingText = item.uri;
        }
        // The text is wrapped even when empty, so the result carries the listening_to template
        // text.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * True for any non-null value other than the last value recorded by
     * TrackFetchListener.onError. onPrepareDialog uses it to skip a remote fetch that failed
     * before.
     */
    private boolean isNewHtml(String value) {
        return value != null && !value.equals(lastBadHtml);
    }

    // The lookup is over: the task and its item are dropped.
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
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
     * The time view is looked up lazily and cached after the first successful lookup.
     */
    private void setCurrentTimeText(String currentTimeOverlay) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeOverlay);
        }
    }

    /**
     * On connect, the service comes from the binder's reference. If the service has no tracks, it
     * receives this playlist. If it already holds the same playlist, the activity adopts the
     * service's instance. Then a cache pass runs and any pending autoplay starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            audioServiceConnected = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist means nothing is playing, so handing over
                // ours interrupts nothing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else {
                    // When both sides hold the same list, the service's object replaces the field.
                    // Both then work on one Playlist, which shares its current index and state.
                    boolean canUpdate = playlist.isSamePlaylist(servicePlaylist);
                    if (canUpdate) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // With the service known, the cache pass can also write the playing track's state.
                startCacheUpdate();

                // Start playing first track?
                if (autoPlayTrack >= 0) {
                    // Unlike updateRecyclerAdapter, this path plays without checking whether the
                    // service is stopped.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }

            // The goto_current_track item depends on audioService, so the menu is rebuilt through
            // onPrepareOptionsMenu.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            audioServiceConnected = false;
        }
    };

    /**
     * On connect, it selects the active cache file and preloads the second file. A LOADED
     * broadcast for either one starts a fresh cache pass. On disconnect, the adapter loses its
     * cache reference so rows stop reading a dead service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            // setActiveFile and preloadFile are called again in onStart when the service is
            // already bound.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast11105_cache.dat");

            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean canUpdate = playlist.isSamePlaylist(servicePlaylist);
                if (canUpdate) {
                    audioService.setUseCache(true);
                }
            }

            // The adapter may still be missing if the playlist has not loaded, and then only the
            // field is set.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            startCacheUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Both cache fields are dropped, so no path keeps reading the disconnected service.
            cacheServiceBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Each tick flips the current time view between visible and invisible. Ticks do nothing until
     * that view has been looked up.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Copies the player position to the seek bar and time text. While the service is playing, it
     * reposts itself every 1000 ms, so the loop ends on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();

                // A position of -1 shows "0:00". ProgressBar clamps the -1 progress to its
                // minimum.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(setCurrentTimeTextFormat(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                // The next update is scheduled through the seek bar's own queue, only while
                // playback continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private static String setCurrentTimeTextFormat(int currentPosition) {
        return TimeFormatter.formatTime(currentPosition);
    }

    /**
     * The text is kept in statusText for onSaveInstanceState and shown in the track title view.
     * playTrack and onStop null the cached view, so the next call looks it up again.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * First step of setting a sound on devices that need write-settings access. Positive opens the
     * system screen for this package, and onActivityResult continues with the saved
     * pendingRingtoneType and pendingItemId. Negative, any other button or cancel drops the
     * request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemId) {
        pendingRingtoneType = ringtoneType;
        pendingItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int result = which;
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // startActivityForResult with REQUEST_WRITE_SETTINGS lets
                                // onActivityResult recognise the return from this screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                                break;
                            }

                            default: {
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /*
     * Hands the newly loaded playlist to the service, keeping the service's
     * current track and playback state when it is playing the same list.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // With no service playlist, the new list is handed over directly, without copying a
        // playback state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service holds a different list that isSamePlaylist does not accept, the
                // method returns and leaves the service untouched.
                if (!servicePlaylist.matches((Object) playlist)) {
                    boolean sameListWithChanges = servicePlaylist.isSamePlaylist(newPlaylist);
                    if (sameListWithChanges) {
                        // Sync playing track
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's index is trusted only if it points at the item the service
                        // is actually playing. Otherwise the item is looked up in the new list,
                        // first as an object and then by URI. For example, if an expansion inserts
                        // a track before the playing one, index 4 becomes 5 in the new list.
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = newPlaylist.indexOf(currentItem);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        // An index of -1, or one outside the new list, leaves the new list's
                        // current index as it was.
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }
                // The playback state is copied, so rows keep their playing or paused look after
                // the swap.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // Every path that reaches here gives the service the new list with player type 2.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * True only when a service is bound and holds the same playlist as this screen. Receivers and
     * prev/next buttons use it to decide whether the service is involved.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns "podcast_event".
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Each call needs its own requestId. PendingIntent.getService treats intents that differ only
     * in extras as equal, and with flags 0 it hands back an existing PendingIntent unchanged. A
     * reused request code would therefore replay an older track index or playlist id. Callers pass
     * RequestCodes.next().
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int index,
                                                 String title,
                                                 int requestId) {
        Intent playIntent = createPlayIntent(context, playlist, index, title);
        PendingIntent playPendingIntent = PendingIntent.getService(
                context,
                requestId,
                playIntent,
                0);
        return playPendingIntent;
    }

    /**
     * Builds the PLAY intent for AudioService with track index, player type 2, playlist id,
     * manager prefix and an optional title. It adds a PendingIntent to the manager's load intent,
     * so the service can reload this playlist from its JSON file on its own.
     */
    private static Intent createPlayIntent(Context context,
                                           Playlist playlist,
                                           int index,
                                           String title) {

        Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast11105_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
        }
        // The nested PendingIntent also takes a fresh request code from RequestCodes.next().
        Intent loadIntent = Podcast11105_PlaylistManager.createLoadIntent(context, "Podcast11105_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Before Android M, write-settings access is granted at install, so the result is true. From M
     * on, the user's current choice in system settings decides.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Returns true when no TelephonyManager is available. Otherwise it is false only for
     * PHONE_TYPE_NONE, and setAsRingtone then refuses the ringtone type.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * The storage must be mounted read-write. States such as read-only or removed count as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Spins the refresh item if the menu already exists. If not, it records the wish, and
     * onCreateOptionsMenu starts the spinner once it has found the item.
     */
    private void startRefreshProgress() {
        boolean starting = true;
        // Action may not have been added to the menu yet
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            starting = false;
        }
        startProgressWhenReady = starting;
    }

    /**
     * Also clears the deferred start, so a later menu build does not restart the spinner.
     */
    private void stopRefreshProgress() {
        // Action may not have been added to the menu yet
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager service to write the playlist to its JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.action.SAVE", null, this, Podcast11105_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11105_playlist.json");

        // The playlist goes through the manager's static slot, and it is set before startService
        // so the service finds it when it handles SAVE.
        Podcast11105_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its enum name under
     * REPEAT_MODE in the shared preferences file. A non-empty message is shown in the reused
     * toast, and a null or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // commit writes synchronously, so the mode is on disk before the toast appears.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused, and setText replaces its text
            // before each show.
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
     * Starts a rebuild of the playlist from the resource arrays. The manager receives a descriptor
     * that has its name, source, modes and episode activity, without an addTracks call, together
     * with the ids of the four resource arrays. The result arrives as PLAYLIST_EXPANDED or an
     * ERROR broadcast.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast11105_PlaylistManager.class);
        // The shuffle mode comes from the current playlist or service, so a refresh keeps the
        // user's shuffle choice. Repeat starts OFF here, and the receiver copies the previous
        // repeat mode back.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast11105/podcast_playlist_18";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11105_Episode";
        Podcast11105_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast11105_track_files);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast11105_track_titles);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast11105_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast11105_track_types);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11105_playlist.json");
        // The manager saves after expanding, so the LOADED path is the one that calls
        // savePlaylist.
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, the playback state and the current track in the
     * activity's preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so row 0 is stored instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    /**
     * Makes index the playlist's current track and, when an adapter item and a service exist,
     * starts it through the service. Saved progress becomes a SEEK_TO extra. If the service is not
     * yet connected, it is also bound with the same intent. Without an adapter item or a service,
     * only the current index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            // The item comes from the adapter's list, which is the playlist updateRecyclerAdapter
            // gave it.
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.uri);
                // Progress 0 is sent as well, so the track starts from its beginning. Only a
                // negative value is left out.
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Clearing the cached view makes setStatusText look it up again.
            trackTitleView = null;
            // The service started by startService keeps running, and binding here gives this
            // screen its reference.
            if (!audioServiceConnected) {
                audioServiceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands the item to SetRingtoneService after several checks, each failing check showing its
     * own toast. The checks are: storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and a phone for the ringtone type. SetRingtoneReceiver gets the outcome
     * as a broadcast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone. Notification and alarm sounds are
                    // allowed on devices without one.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item together with the playlist folder.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its label string. Any other value throws
     * IllegalArgumentException. Every caller in this class passes TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Sets up the list, restores saved fields and decides how the playlist arrives. A list that
     * can be expanded is loaded through the manager. A fixed list is built from resources and
     * shown at once. If the manager is already busy, the activity waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11105_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme index is looked up only once, from the activity's class name.
        if (colorTheme == -1) {
            colorTheme = AppUtils.getActivityIndex(this, getClass().getName());
        }

        boolean gettingTrackInfo = false;
        // The saved keys must match those written in onSaveInstanceState, including "LastBad7Html"
        // exactly as spelled.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The autoplay extra is honoured only on a fresh launch. After recreation it is -1, so
            // a rotation does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // Never set true in this method, so only an explicit later assignment triggers a start
        // from track 0.
        startFromBeginning = false;
        // When the manager is already loading or expanding, starting another load is skipped and
        // its broadcast is awaited.
        if (!Podcast11105_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast11105_track_types,
                    R.array.Podcast11105_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when the info dialog was showing or being fetched, and otherwise
                // 86400000 ms, which is 24 hours.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, so the
                // list is filled before onStart.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast11105/podcast_playlist_18";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Podcast11105_track_files,
                        R.array.Podcast11105_track_titles,
                        R.array.Podcast11105_track_descriptions,
                        R.array.Podcast11105_track_types
                );
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11105_Episode";
                playlist = resourceBuilder.build();
                updateRecyclerAdapter();
            }
        }
        else {
            // The expandable flag is computed again only on a fresh launch. After recreation the
            // saved value from the bundle stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast11105_track_types,
                        R.array.Podcast11105_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the spinner is resumed, possibly through the deferred
            // path until the menu exists.
            if (Podcast11105_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in rotation, which starts at -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts, registered in onStart. The
     * received action is only compared against these two names, and no screen element changes.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ringtoneSet = "com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action);

            if (!ringtoneSet) {
                "com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this playlist. STATE_CHANGED
     * redraws the list, POSITION_CHANGED moves the seek bar and time text, and ERROR shows the
     * message as status text. The other registered actions pass through without effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored here, so they never move this screen's
            // seek bar.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is updated only if it exists, and the time text is updated with it.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(setCurrentTimeTextFormat(newPosition));
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist, keep the
     * previous repeat and shuffle modes, resync it with the service and rebind the list.
     * NOT_LOADED starts a rebuild from resources. An ERROR with status ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // canPlay and the two modes are read before the playlist field is replaced, so
                // they describe the list shown until now.
                boolean canPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast11105_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateRecyclerAdapter();
                    // Only the loaded path saves here. The expand request already asks the manager
                    // to save.
                    savePlaylist();

                    // If the service had no playlist or held this one, it takes the new object,
                    // even when syncPlaylistWithService returned early.
                    if (canPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist, the list is rebuilt from the resource arrays, and the
                // result returns as PLAYLIST_EXPANDED.
                refreshPlaylist();
            } else if ("com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean canPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist expandedPlaylist = Podcast11105_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Try to keep the current track
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateRecyclerAdapter();

                    if (canPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not in
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }

                        default: {
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches the player buttons. Play, pause and stop always go through the service. Prev and
     * next use the service only when it plays this playlist. Otherwise they move this playlist's
     * cursor and redraw, without playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands over this playlist, so it replaces whatever the service
                    // held.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    String action = audioService.getPlayAction();
                    Intent playIntent = new Intent(action, null, this, audioService.getClass());
                    // The current index is sent, or 0 when there is no playlist.
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    String action = audioService.getPreviousAction();
                    Intent prevIntent = new Intent(action, null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Without the service, only the highlighted row moves. No audio starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent nextIntent = new Intent(action, null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                // The toast text is chosen from the mode before the flip, and only the playlist is
                // changed, not the service. For example, SEQUENTIAL shows "shuffle is on" and sets
                // SHUFFLE.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    toast.setText(getString(R.string.audio_shuffle_is_on));
                    if (playlist != null) {
                        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    }
                } else {
                    toast.setText(getString(R.string.audio_shuffle_is_off));
                    if (playlist != null) {
                        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    }
                }
                toast.show();
            }

            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Each press moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back
                // to OFF, and a toast reports the new mode.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Carries out a context menu choice. The group id picks the action and the item id is the
     * playlist position set in onCreateItemContextMenu. Groups not handled here, and an item id of
     * -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Entries added here always carry a row position of 0 or more, so -1 marks an entry from
        // elsewhere.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // The item is stored first. showDialog(3) then runs onPrepareDialog, which starts the
        // fetch for it.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case MENU_GROUP_RINGTONE:
                if (canSetRingtone) {
                    // Write-settings access is checked first and storage permission second. Either
                    // step may leave the activity and resume through onActivityResult or
                    // onRequestPermissionsResult.
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, itemId);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, itemId);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // buildNowPlayingText wraps its result in the listening_to string.
                            String status = buildNowPlayingText(audioItem);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, AppUtils.getAppName(this, colorTheme));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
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
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The PendingIntent lets the cache start playback of this row once its
                        // download finishes.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                // The four-argument startDownload passes the autoplay request and
                                // the play PendingIntent.
                                cacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                // Without a bound cache, the same request goes to the service as a
                                // DOWNLOAD intent with AUTOPLAY extras.
                                Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache, the download is requested by intent with AUTOPLAY
                        // false.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Stream and play share playTrack, and the service receives the same PLAY intent for
            // both.
            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only if the row is the service's current track in this
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // For the playing track, the player seeks to 0 and the saved progress is
                    // cleared too. Otherwise only the saved progress is reset, so the next play
                    // starts at 0.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        // Rewind of a row that is not playing needs the cache, because the
                        // progress is stored there.
                        cacheService.setProgress(playlist.getUri(itemId), 0);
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

            case MENU_GROUP_DELETE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletion goes by intent when the cache is not bound. Either way a
                        // DELETED broadcast later reaches AudioCacheServiceReceiver.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * After the write-settings screen, it continues the pending request with the storage step if
     * access is now granted. Otherwise it drops the pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemId != -1) {
                    checkStoragePermissionThenSet(pendingRingtoneType, pendingItemId);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone kind from checkStoragePermissionThenSet, and the item
        // comes from pendingItemId.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared whether the result was granted, denied or for another
        // request.
        pendingRingtoneType = -1;
        pendingItemId = -1;
    }

    /**
     * Builds the two managed dialogs. Dialog 2 holds the inflated track info view with an OK
     * button. Dialog 3 is an indeterminate progress dialog, and cancelling it also cancels the
     * running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both ways of closing the info dialog clear the flag, so a later
                                // recreation does not treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back cancels the fetch and removes the dialog, so the next showDialog(3) builds
                // it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each show. For dialog 2 it copies the trackInfo fields into the view. For dialog
     * 3 it starts the fetch for pendingTrackInfoItem. A live stream uses a remote task, an asset
     * uses AssetInfoLoader, and anything else uses StreamMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is filled only while the info dialog counts as showing.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // The scroll offset is restored only when the description is shown.
                if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription)) {
                    // The scroll runs from a post to the scroll view's queue, after this prepare
                    // call has returned.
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
            }
        } else if (id == 3) {
            // Every successful start of a fetch returns at once. The result reaches
            // onTrackInfoLoaded through the listener.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream fetches listener statistics remotely, unless its URI equals
                // lastBadHtml. In that case the dialog shows the item with empty statistics.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        RemoteTrackInfoTask.FetchListener listener = new TrackFetchListener(this, item);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoLoaded(item, ListenerStats.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoListener listener = new TrackInfoReadyListener(this, item);
                // Asset tracks are read through a file descriptor from the APK's assets.
                if (item.isAsset()) {
                    AssetInfoLoader task = new AssetInfoLoader(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3". A
                        // null or empty folder uses the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onTrackInfoLoaded(item, ListenerStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other kind of track has its metadata read from its URI by
                // StreamMetadataTask.
                StreamMetadataTask task = new StreamMetadataTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed from a posted runnable, after
            // this prepare call.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // Shows a heading/line/text group of the track info dialog when the value is not empty, hides it otherwise.
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        boolean hasValue = value != null && value.length() > 0;
        int visibility = hasValue ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (text != null) {
            if (hasValue) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
        // The result is true only when the value is non-empty and the text view exists.
        // onPrepareDialog uses it to decide whether to restore the scroll offset.
        return hasValue && text != null;
    }

    /**
     * Binds the audio service and starts and binds the cache service unless either is already
     * bound or pending. Then it registers the four receivers that onStop removes. A service bound
     * here reports through its ServiceConnection later, not during this call.
     */
    @Override
    public void onStart() {
        super.onStart();

        // playerType is reloaded from preferences each time the screen becomes visible.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The bind uses a START intent with player type 2 and BIND_AUTO_CREATE, so binding creates
        // the service when needed.
        if (!audioServiceConnected && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // startService before bindService keeps the cache service running after onStop unbinds it.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast11105_cache.dat");
        }

        // The null check keeps each receiver from being registered twice, and onStop clears it
        // after unregistering.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast11105.AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are registered as well, but
        // AudioServiceReceiver handles only three actions.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast11105.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast11105.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // PLAYLIST_SAVED is registered but matches no branch in PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast11105.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * On returning to a stopped screen, the manager's saved status picks the next step for an
     * expandable playlist. EXPANDED starts a rebuild from resources, and SAVED reloads the JSON
     * with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast11105_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
    protected void onUserLeaveHint() {
    }

    /**
     * The scroll row, playback state and current track are written on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    /**
     * Saves an expandable playlist if the manager is idle and cancels the cache pass. It unbinds
     * both services, unregisters the four receivers, drops cached views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // No save is started while the manager is already saving or expanding.
        if (playlistExpandable && !Podcast11105_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (audioServiceConnected) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioServiceBindRequested = false;
        }

        // The adapter is detached from the cache before the unbind, so rows stop reading the
        // service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        // The save request receives the service reference before the field is cleared below. This
        // order matters.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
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

        // The cached views are dropped, so the next setStatusText looks the title view up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11105_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Cancels any running track info fetch so its callback does not reach a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Stays true from a configuration change until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info text, fetch item, status text and refresh flags that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // bundle gets no TrackInfoScrollY key, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu and keeps or removes the share and refresh items. If the refresh
     * spinner was requested before the menu existed, it starts it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the action exists, so startRefreshProgress and
        // stopRefreshProgress act on it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)  {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * "Go to current track" is visible only while the service plays this playlist and the playlist
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean canGotoTrack = false;
            if (playlist != null && audioService != null) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playingCurrentPlaylist && currentIndex != -1) {
                    canGotoTrack = true;
                }
            }
            item.setVisible(canGotoTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options items. Items it cannot handle, including mode changes without a
     * playlist, go to the superclass. An activity chosen in the switch starts after it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListState();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            // When the episode screen can open, break leaves the switch with intent set. Otherwise
            // control falls through to the no_current_track toast.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (playingCurrentPlaylist && currentIndex != -1) {
                        intent = new Intent(this, Podcast11105_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast11105_PlaylistManager.setCurrentPlaylist(playlist);
                        break;
                    }
                }
                Toast.makeText(Podcast11105.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on: {
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            // Builds the share text from the service's now-playing text and URI when the service
            // is active. Otherwise it uses the playlist's current item, and the app name when
            // neither gives text.
            case R.id.share: {
                String status = "";
                // Now-playing text equal to the no_track string is not used in the share text.
                if (audioService != null && audioService.isActive()) {

                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = buildNowPlayingText(playlist.getCurrentItem());
                }
                // The app name through listening_to is the fallback when no other text was built.
                if (status.length() == 0) {
                    String defaultStatus = AppUtils.getAppName(this, colorTheme);
                    status = getString(R.string.listening_to, defaultStatus);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The static checker decides with the key "material" whether the parent activity can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return _parentNavigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handleColor = false;
        return handleColor;
    }

    /**
     * Both start at -1. onCreate sets rotation from the display, and autoPlayTrack from the
     * AutoPlayTrack extra on a fresh launch.
     */
    private int rotation = -1;
    private int autoPlayTrack = -1;

    /**
     * A primary color of -1 is ignored and leaves toolbarColor unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int title) {
        if (primary != -1) {
            toolbarColor = primary;
        }
    }

/**
 * Static, so it holds the activity only through owner. Success goes to onTrackInfoLoaded with the
 * fetched statistics. For error codes -3 and -1, the string is stored in lastBadHtml, so isNewHtml
 * skips a later fetch for that same value. Other error codes change nothing here.
 */
static final class TrackFetchListener implements RemoteTrackInfoTask.FetchListener {
   final AudioItem item;
   final Podcast11105 owner;
   
   TrackFetchListener(final Podcast11105 _owner, final AudioItem _item) {
      this.owner = _owner;
      this.item = _item;
   }
   
   @Override
   public final void onFetched(final ListenerStats listenerStats) {
      this.owner.onTrackInfoLoaded(this.item, listenerStats);
   }
   
   @Override
   public final void onError(final String s, final int error) {
      if ((error == -3) || (error == -1) ) {
    	 this.owner.lastBadHtml = s;
      } 
   }
}
}
