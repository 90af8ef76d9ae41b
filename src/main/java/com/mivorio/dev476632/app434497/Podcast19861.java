/*
 * Runs a podcast episode list. It gets a playlist from resource arrays or through
 * Podcast19861_PlaylistManager, shows it in a RecyclerView, and offers play, stream, download,
 * rewind, delete, share, ringtone and info actions. Playback and caching live in AudioService and
 * AudioCacheService, which onStart binds and onStop releases along with four local broadcast
 * receivers. When a manager broadcast arrives, the activity reads the manager's static current
 * playlist, keeps the user's modes and hands the list to the player. The fields playlist,
 * audioService and audioCacheService may each be null and are checked on most paths, and a
 * CacheSyncTask reconciles cache records with disk and player state.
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
 * Acts as click, episode-click and context-menu listener at once; refreshAdapter passes this
 * activity three times into the PlaylistAdapter constructor. Group ids created in
 * onCreateItemContextMenu come back through onContextItemSelected, with the track index as the
 * item id.
 */
public class Podcast19861 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Wraps the explicit play intent in a service PendingIntent. Android treats PendingIntents
     * with equal intents and the same request code as one, and with flags 0 an existing one is
     * returned with its old extras, so a distinct request code keeps each track's extras apart;
     * the download-and-play menu action passes RequestCodes.next().
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String titleOverride, int resultCode) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, titleOverride);
        int flags = 0;
        return PendingIntent.getService(context, resultCode, playIntent, flags);
    }

    /**
     * When false, onCreateItemContextMenu leaves out the download and download-and-play entries
     * for streamed items, while the cancel, stream and playback entries still appear.
     */
    private static boolean cacheMenuEnabled = true;

    /**
     * Builds the PLAY command for AudioService: track index, player type 2, the playlist id only
     * when a playlist is given, the manager's preferences name, and a title only when it is
     * non-empty. It also embeds a PendingIntent that, when sent, starts the playlist manager
     * loading the same JSON file that savePlaylistFile writes.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String titleOverride) {
        Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast19861_PlaylistManager.getPrefsName());
        if (titleOverride != null && !titleOverride.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", titleOverride);
        }
        Intent playlistLoadIntent = Podcast19861_PlaylistManager.createLoadIntent(context, "Podcast19861_playlist.json");
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0);
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
        return playIntent;
    }

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

    // Hands the given playlist to the service, keeping the service's current track and player state
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until the player is bound and a list is given. A player with no list yet
        // skips the index matching below and simply receives the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the player still holds the list this activity showed before, the new list
                // keeps its own current index and only the playback state is copied. The matching
                // below runs only when the player's list differs from that one.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A player busy with some other playlist is left alone: returning here skips
                    // both the state copy and setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The player's index is kept only if it still points at the item the player is
                    // playing. Otherwise that item is searched for in the new list, first by item
                    // equality, then by URI. Example: the player's index is -1 but it still has
                    // item X, and the reloaded list holds X at 5, so the new list's current index
                    // becomes 5. If index 3 does point at the playing item, 3 is used unchanged.
                    int playingTrack = servicePlaylist.getCurrentIndex();
                    if (playingTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingTrack = newPlaylist.indexOf(currentItem);
                            if (playingTrack == -1) {
                                playingTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playingTrack = -1;
                        }
                    }
                    // Only an index the new list accepts as valid is applied; otherwise the list
                    // keeps the current index it already had.
                    if (newPlaylist.isValidIndex(playingTrack)) {
                        newPlaylist.setCurrentIndex(playingTrack);
                    }
                }
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies player broadcasts to the list, seek bar and title line. Every broadcast is dropped
     * unless the player holds this activity's own playlist, so events about any other list do not
     * disturb this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingPlaylist()) {
                // Not playing current playlist. Ignore these messages.
                return;
            }
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                // A state change redraws every row, so rows can reflect what the player is now
                // doing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position value drives both the seek bar and the formatted time
                    // text. The time view is looked up on first use and cached in the field.
                    int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(buildTimeText(position));
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // Player errors replace the track title line through setStatusText, which also
                // keeps the text for instance state.
                String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Applies cache-service broadcasts to the list. Unlike the player receiver, it acts whichever
     * list the player holds.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The deletion toast appears only if the deleted URI belongs to this playlist,
                    // so deletions made for other lists stay silent.
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast19861.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this screen selects, the active file and this
                    // podcast's preloaded file, trigger a new CacheSyncTask and a redraw. The new
                    // task replaces the reference held in syncTask.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast19861_cache.dat")) {
                        syncTask = new CacheSyncTask();
                        if (syncTask != null) {
                            syncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast19861.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's success and error actions. It is registered and released
     * with the other receivers, and neither branch changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Carries the load-then-expand cycle: LOADED and EXPANDED adopt the manager's playlist,
     * NOT_LOADED starts expansion, and an expansion error collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. It is true when the player holds no list
                // or holds the one being replaced, meaning the merged list should become the
                // player's list too.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat mode is taken from the old list, and shuffle comes from the old list,
                // then the player, then SEQUENTIAL. Both are written onto the merged list, so a
                // reload does not reset the user's choices.
                Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = currentShuffleMode();
                Playlist merged = Podcast19861_PlaylistManager.getCurrentPlaylist();
                if (merged != null) {
                    playlist = merged;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded list is written back to the playlist file; savePlaylistFile also
                    // makes it the manager's current playlist.
                    savePlaylistFile();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start building the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED but without a save, because expandPlaylist already
                // asked the manager to save after expanding.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = currentShuffleMode();
                Playlist merged = Podcast19861_PlaylistManager.getCurrentPlaylist();
                if (merged != null) {
                    playlist = merged;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Expansion has finished, so the refresh progress started by expandPlaylist is
                // collapsed whether or not a playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect here: it
                    // collapses the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True only when the player is bound, this activity has a list, and isSamePlaylist matches it
     * against the player's list. The player receiver and the previous and next buttons branch on
     * it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public Podcast19861() {
        super();
    }

    /**
     * serviceBound is set by playerConnection. serviceStarting marks a bind in flight, so onStart
     * and playTrack do not bind twice before the connection callback arrives; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. onServiceDisconnected
     * leaves it in place and clears only serviceBound.
     */
    private AudioService audioService;
    /**
     * These mirror serviceBound and serviceStarting for the cache service. onStart uses both to
     * decide between binding anew and only reselecting the cache files.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    /**
     * Gate the set-as-ringtone, notification and alarm groups in onContextItemSelected. While
     * false, those selections are still reported as handled but do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled adds the share entry to each track's context menu and enables its handler.
     * shareMenuEnabled keeps the toolbar share item, shown always as an action; when false the
     * item is removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker tick, which alternates the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread's
     * looper.
     */
    private final Handler handler = new Handler();
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index to play automatically, read from the launching intent's AutoPlayTrack extra on a
     * fresh start only. -1 means none, and it goes back to -1 once refreshAdapter or the player
     * connection has acted on it.
     */
    private int autoPlayTrack = -1;
    /**
     * The list on screen. It is replaced by manager results, by direct resource building in
     * onCreate, or by the player's copy when the player connects.
     */
    private Playlist playlist;
    private CacheSnapshot adapterSource;
    private int toolbarColor;
    private boolean retainingInstance;
    /**
     * Index for this activity class from AppUtils.getActivityIndex, filled in onCreate only while
     * still -1. It is passed to AppUtils.getAppName for the fallback share text.
     */
    int themeColor = -1;
    /**
     * Contents of the track info dialog. The loaders set them, onPrepareDialog shows them, and
     * they survive recreation through instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private String statusText;
    /**
     * Carry a permission flow across dialogs, the system permission prompt and the write-settings
     * screen. They hold the request kind (1 ringtone, 2 notification, 3 alarm) and the track
     * index; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayMode preferredPlayerType = PlayMode.STREAM;
    /**
     * Written by TrackDownloadListener.onError and compared in isPendingChange. When the URL being
     * prepared equals it, onPrepareDialog shows live-stream info at once instead of starting a new
     * fetch.
     */
    volatile String lastBadHtml;
    private Toast toast = null;
    private int unsetFlagA = -536870913;
    private int unsetFlagB = -536870913;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * startProgressWhenReady remembers a showRefreshAction call made before that item existed.
     * playlistExpandable records whether the track resources need expansion by the manager. All
     * three survive recreation through instance state.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The latest cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask syncTask;
    /**
     * Requests playing track 0 once both the player and the list are ready; onCreate resets it to
     * false.
     */
    private boolean pendingAutoPlay;
    private LocalBroadcastManager broadcastManager;
    /**
     * The refresh menu item. It stays null until onCreateOptionsMenu keeps it, and is null again
     * whenever that method removes it.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Position text comes from TimeFormatter.formatTime; progressUpdater writes "0:00" itself when
     * the player reports -1.
     */
    static String buildTimeText(int seconds) {
        return TimeFormatter.formatTime(seconds);
    }

    /**
     * Off the main thread, reconciles each playlist item's cache record with the files on disk
     * and, if the player is bound, with what the player is doing now. doInBackground returns true
     * when any record changed, and onPostExecute then redraws the list unless the task was
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground always returns a Boolean, so this cast and the unboxing below hold.
            Boolean changed = (Boolean) o;
            if (! this.isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] paramArray) {
            boolean changed = false;
            // Read once into a local, so onStop nulling the field mid-run does not affect this
            // pass.
            AudioCacheService audioCacheService = Podcast19861.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // Storage and download conditions are sampled once per pass rather than once per
                // item.
                boolean mounted = StorageUtils.isExternalStorageAvailable();
                boolean networkIsFast = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isTrackSourceCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isTrackSourceCurrentTrack ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on every item, so onStop can cut a long pass
                    // short.
                    for (int i = 0; i < count && ! isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A kept file that has vanished, or any kept file while external
                                // storage is unmounted, loses its keepOnDisk mark.
                                if (cacheItem.keepOnDisk) {
                                    boolean hasCacheKey = hasCacheKey(audioCacheService, cacheItem.fileName);
                                    if (! mounted || ! hasCacheKey) {
                                        audioCacheService.setKeepOnDisk(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCacheKey = hasCacheKey(audioCacheService, cacheItem.fileName);
                                    if (! mounted || ! hasCacheKey) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        audioCacheService.setKeepOnDisk(uri, true);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only while
                                // StorageUtils.isDownloadAllowed holds, and never for local items
                                // or live streams.
                                if (state == CacheItem.CacheState.QUEUED && networkIsFast) {
                                    if (item.isRemote() && ! item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (! isTrackSourceCurrentTrack || ! itemIsCurrent) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The player's current item of this list gets its mark from the live
                            // player: STREAMING or PLAYING while playing, PAUSED while paused. Any
                            // other player state leaves the mark unchanged.
                            if (isTrackSourceCurrentTrack && itemIsCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the disk checks run; playback marks and queued
                    // downloads are left untouched.
                    int count = playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.keepOnDisk) {
                                    boolean hasCacheKey = hasCacheKey(audioCacheService, cacheItem.fileName);
                                    if (! mounted || ! hasCacheKey) {
                                        audioCacheService.setKeepOnDisk(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCacheKey = hasCacheKey(audioCacheService, cacheItem.fileName);
                                    if (! mounted || ! hasCacheKey) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        audioCacheService.setKeepOnDisk(uri, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                // There is a playlist, but no audio cache service
                AudioCacheService service = audioCacheService;
            }
            return Boolean.valueOf(changed);
        }
    }

    /**
     * Builds share text of the form "title (artist, album, date) uri" inside the listening_to
     * string, leaving out empty parts. Example: a title "Ep 1" with an artist and a year but no
     * album gives "Ep 1 (artist, abbreviated date) uri". With no title, the URI alone is used; a
     * null item formats listening_to with an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += item.artist;
                        if (hasAlbum) {
                            details += ", " + item.album;
                        }
                        if (hasYear) {
                            Date yearDate = DateParser.parse(item.year);
                            // The year text goes through DateParser and is shown as an
                            // abbreviated, locale-formatted date rather than verbatim.
                            details += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        details += item.album;
                        if (hasYear) {
                            Date yearDate = DateParser.parse(item.year);
                            details += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date yearDate = DateParser.parse(item.year);
                        details += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = details + ")";
                }
                // The title is non-empty on this branch, so a single space always separates it
                // from the URI.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request kind and track index first, because the rationale dialog and the system
     * prompt finish later and read them back. If storage permission is already granted, kinds 1, 2
     * and 3 map to the ringtone, notification and alarm types and setRingtone runs at once.
     * Otherwise the outcome arrives in onRequestPermissionsResult, which takes the track index
     * from pendingPermissionCode.
     */
    private void ensureStoragePermission(int requestCode, int index) {
        // Check storage permission
        pendingRequestCode = requestCode;
        pendingPermissionCode = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The system prompt is issued with the stored request code, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Podcast19861.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // Any button other than positive drops the pending request exactly as
                            // the negative button does.
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAge in milliseconds.
     * onCreate passes 0 while track info is shown or being fetched and 86400000, that is 24 hours,
     * otherwise. The receiver registered in onStart listens for the LOADED and NOT_LOADED actions.
     */
    private void requestPlaylistLoad(long maxAge) {
        // Kick off the file load/merge code
        Intent startIntent = new Intent("com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.action.LOAD", null, this, Podcast19861_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast19861_playlist.json");
        startIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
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
     * Receives live-stream listener statistics. It clears the fetch fields, then posts the dialog
     * work to the handler so it runs on the main thread wherever the callback came from. The title
     * gains the stream's current song after a blank line; the statistics text lists online status,
     * current and unique listeners, peak, maximum and bitrate; artist, album and year are blanked.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String lineBreak = System.getProperty("line.separator");
                    String shoutcast = "";
                    // ListenerStats.empty() is compared by reference, so only that exact object,
                    // or null, counts as no statistics.
                    if (result != null && result != ListenerStats.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status counts as online.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += lineBreak + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcast += lineBreak + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += lineBreak + getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += lineBreak + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which fills the views from the
                    // fields set just above, with the scroll reset to the top.
                    showDialog(2);
                    isPendingChange(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Dismissing with
     * back or an outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. onPrepareDialog uses it to choose
     * between fetching live-stream statistics and showing the info without them.
     */
    private boolean isPendingChange(String url) {
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow changing system settings before any sound is set. The positive button
     * opens the system screen for this package with request code 50, and onActivityResult either
     * resumes with the storage step or clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        });
    }

    /**
     * True only when the cache service is present, the cache file name is non-empty, and the path
     * the service resolves for it exists on disk.
     */
    private static boolean hasCacheKey(AudioCacheService audioCacheService, String path) {
        boolean hasCacheKey = audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
        return hasCacheKey;
    }

    /**
     * Applies a repeat mode to the player and the list and stores the enum name under REPEAT_MODE,
     * using commit so the write has finished before the method returns. A single Toast is reused,
     * so quick repeated taps replace its text instead of queuing messages.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusMessage);
                toast.show();
            }
        }
    }

    /**
     * Keeps the text for instance state and shows it in the title view, which is looked up on
     * first use. playTrack and onStop clear the cached view so it is looked up again.
     */
    private void setStatusText(String statusMessage) {
        statusText = statusMessage;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusMessage);
        }
    }

    /**
     * The checks run in order: storage mounted, playlist present, index valid, not a live stream,
     * and telephony present for the ringtone type only. Each failure ends in a toast; on success,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (! isStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else {
            if (item.type.isLiveStream()) {
                String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
            // hasTelephony also returns true when no TelephonyManager is available, and
            // notification and alarm sounds skip this check.
            boolean canSetRingtoneOnCurrentNetwork = hasTelephony();
            if (! canSetRingtoneOnCurrentNetwork && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent setterIntent = new Intent(this, SetRingtoneService.class);
                setterIntent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
                setterIntent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setterIntent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setterIntent);
            }
        }
    }

    /**
     * Only the three RingtoneManager types have labels and any other value throws; every caller in
     * this class passes one of those three.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int strId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(strId);
    }

    /**
     * Always yields "podcast_event".
     */
    private static String buildAnalyticsEvent() {
        String eventType = "Podcast";
        String event = eventType.toLowerCase() + "_event";
        return event;
    }

    /**
     * Sets the manager's current playlist to a list built without addTracks that already carries
     * the name, MANUAL source, current shuffle mode and episode activity. It then starts the
     * EXPAND action with four resource arrays, asks for a save after expanding, and shows the
     * refresh progress now or once the menu exists. Repeat is OFF here, but
     * PlaylistManagerReceiver restores the previous repeat mode on EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast19861_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast19861/podcast_playlist_19";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast19861_Episode";
        Podcast19861_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19861_track_files);
        expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19861_track_titles);
        expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19861_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19861_track_types);
        expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast19861_playlist.json");
        expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current list and cache, then
     * restores the saved scroll and handles automatic play. An explicit autoPlayTrack wins over
     * pendingAutoPlay, and either starts only when the player is stopped, or paused on another
     * list. Example: autoPlayTrack 2 with the player stopped plays track 2 and resets it to -1;
     * with the player playing, nothing starts but it is still reset.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast19861));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreListScroll();
        // Automatic play needs both the list and the player; without them both flags stay set for
        // the player connection to act on.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && ! isPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (! pendingAutoPlay) {
                return;
            }
            boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && ! isPlaylist)) {
                playTrack(0);
            }
        }
        pendingAutoPlay = false;
    }

    /**
     * Makes index current and fetches the item through the adapter, so the list must already have
     * an adapter. It then gives this list to the player and sends the play action. If the player
     * is not bound yet, the same intent is used to bind it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // Resume from the saved position
                int position = audioCacheService.getProgress(item.uri);
                // Only a progress of 0 or more is sent as SEEK_TO; a negative value adds no seek.
                if (position >= 0) {
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", position);
                }
            }
            startService(playIntent);
            // Dropping the cached title view makes setStatusText look it up again.
            titleView = null;
            if (! serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The list's own mode comes first, then the player's, then SEQUENTIAL when neither exists. The
     * list's mode is returned even if it is null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row index saved by saveListState in this activity's private preferences, or
     * to the top when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences options = getPreferences(0);
        if (options != null) {
            int scrollPosition = options.getInt(SSTATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when the layout manager reports -1 because no row is
     * fully visible. It also saves the list's play state name and current index, committing
     * synchronously; onPause and the refresh menu action call it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }
            SharedPreferences options = getPreferences(0);
            if (options != null) {
                SharedPreferences.Editor editor = options.edit();
                if (editor != null) {
                    editor.putInt(SSTATE_LIST_INDEX, scrollPosition);
                    if (playlist != null) {
                        editor.putString(SSTATE_PLAYER_STATE, playlist.state.name());
                        editor.putInt(SSTATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below API 23 there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or absent storage is treated as unmounted.
     */
    private static boolean isStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu expands the item later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu created after this call shows no progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The SAVE intent carries only the file name, so the list to write is passed through the
     * manager's static current playlist, which is set before the service starts.
     */
    private void savePlaylistFile() {
        Intent startIntent = new Intent("com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.action.SAVE", null, this, Podcast19861_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast19861_playlist.json");
        Podcast19861_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * Negative indices are ignored. The list is published as the manager's current playlist first,
     * and the episode activity intent, with CLEAR_TOP and the track index, goes to
     * AdLoader.showInterstitial wrapped in an ActivityLauncher.
     */
    @Override
    public void onEpisodeClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast19861_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast19861_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Adds entries for the tapped track, each with a group id matching a case in
     * onContextItemSelected and the track index as the item id. An invalid index gets no entries,
     * and without the cache service only share can appear. Remote items with no usable cached copy
     * get download, cancel, stream and playback entries; local or cached items get play, playback
     * and delete entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // A remote item counts as streamed while it is not a local file and the cache has
                // no usable copy of it.
                if (item != null && item.isRemote() && ! item.isLocalFile() && ! audioCacheService.isCacheAvailable(item.uri)) {
                    // Streaming; offer download
                    if (cacheMenuEnabled) {
                        CacheItem.CacheState state = audioCacheService.getState(item.uri);
                        // Download entries are offered only when the item is not queued,
                        // downloading, downloaded or playing; download-and-play is also withheld
                        // while streaming. Example: state NONE offers both entries, and state
                        // STREAMING offers download only.
                        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean isDownloading = audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    // Offer to cancel a download
                    if (isDownloading) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState cacheState = audioCacheService.getState(item.uri);
                    // Stream is offered only when the item is not already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        // Offer to stream
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause here follows the live player, isPlaying, and appears only for this
                    // list's current track.
                    boolean isCurrentTrackOnCurrentSource = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrackOnCurrentSource && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for this list's current track while playing or paused, and
                    // rewind is added once the player position is past 0. Any other track gets
                    // rewind only when the cache holds progress above 0 for it.
                    if (isCurrentTrackOnCurrentSource && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Current track is playing or paused
                    boolean isCurrentTrackOnCurrentSource = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    // The menu follows playlist.state, which syncWithServicePlaylist copies
                    // from the service, not a fresh query.
                    AudioService.PlaybackState status = playlist.state;
                    if (isCurrentTrackOnCurrentSource && status == AudioService.PlaybackState.Playing) {
                        // Don't offer to play if already playing!
                    } else {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackOnCurrentSource) {
                        if (status == AudioService.PlaybackState.Playing || status == AudioService.PlaybackState.Preparing) {
                            // Allow pause while preparing
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (status != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache reports a usable copy.
                    if (item != null && audioCacheService.isCacheAvailable(item.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid track, whatever its cache state.
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19861_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Only request code 50, from the write-settings screen, is handled here; every result is still
     * passed on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // If settings may now be written and a request is pending, the flow continues
                    // to the storage step with the same kind and track index.
                    if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingPermissionCode);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the playback and mode buttons by view id. Play hands this list to the player and
     * sends its current index, or 0 with no list. Previous and next go to the player only when it
     * holds this list; otherwise they move the list's cursor without playing and redraw. Shuffle
     * toggles the list's mode only, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back through
     * setRepeatMode.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent launchIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                launchIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                launchIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                startService(launchIntent);
                String event = buildAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                // Go back but don't actually play
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                // Advance but don't actually play
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode newMode = null;
            String message = "";
            switch (currentShuffleMode()) {
                case SEQUENTIAL:
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                    break;
                // default shares the SHUFFLE branch, so any mode other than SEQUENTIAL switches to
                // SEQUENTIAL.
                default:
                case SHUFFLE:
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                    break;
            }
            if (playlist != null) {
                playlist.shuffleMode = newMode;
            }
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode newMode = null;
            String message = "";
            // A missing list or a null repeat mode is treated as OFF, so the first tap selects
            // ONE_TRACK.
            Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentRepeatMode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(newMode, message);
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(newMode, message);
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(newMode, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id selects the action, and the item id is the track index set by
     * onCreateItemContextMenu. Handled groups return true, while unknown groups and an item id of
     * -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            boolean handled = true;
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                // Groups 1 to 3 first make sure system settings may be written, then check storage
                // access. Each step stores the kind and track index, so the chain can continue
                // after a dialog or a system screen.
                case 1:
                    // Set as ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = describeTrack(audioItem);
                                // When the description comes back empty, the share text names the
                                // app instead.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                // Track info is loaded in onPrepareDialog(3); setting pendingTrackItem before
                // showDialog tells it which item to load.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Stream and play both go through playTrack, which resumes from any saved cache
                // position.
                case 14:
                case 15:
                    playTrack(itemId);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Download-and-play applies only to remote, non-live items. A PendingIntent that
                // plays this track with its title goes to the download, either directly through
                // the bound cache service or, when unbound, in a DOWNLOAD intent with AUTOPLAY
                // set.
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
                            int resultRequestCode = RequestCodes.next();
                            PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemId, audioItem.title, resultRequestCode);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                buildAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Podcast19861.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // A plain download takes the same two routes, without autoplay.
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 16: {
                    // Pause and stop act only on this list's current track in the player; a
                    // selection for any other track is consumed without effect.
                    boolean isCurrentTrackOnCurrentSource = audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (isCurrentTrackOnCurrentSource) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
                case 17: {
                    boolean isCurrentTrackOnCurrentSource = audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (isCurrentTrackOnCurrentSource) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
                case 18: {
                    // Rewinding the current track seeks the player to 0 and clears the saved
                    // progress. For any other track it only clears the saved progress, which needs
                    // the cache service. Either way, the list is redrawn.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrackOnCurrentSource = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        boolean trackSelected = false;
                        if (isCurrentTrackOnCurrentSource) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            trackSelected = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            trackSelected = true;
                        }
                        if (trackSelected) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19: {
                    // Deletes the cached copy through the bound service, or through a DELETE
                    // intent to the cache service when unbound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    handled = false;
                    break;
            }
            if (handled) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list and restores dialog and status state, then starts the playlist. With the
     * manager idle, an expandable list is requested from its file and a plain one is built
     * directly from the resource arrays. With the manager busy, no request is made and only the
     * expansion progress is restored. Auto-play is read from the intent only on a fresh start, and
     * the banner ad and display rotation come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast19861_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingInfo = false;
        // Filled only while still -1, so an instance that already holds a value keeps it.
        if (themeColor == -1) {
            themeColor = AppUtils.getActivityIndex(this, getClass().getName());
        }
        // A restored pendingTrackItem sets gettingInfo, recording that a fetch was under way when
        // state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SSTATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SSTATE_LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(SSTATE_GETTING_TRACK_INFO);
            gettingInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(SSTATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SSTATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SSTATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SSTATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SSTATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SSTATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SSTATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SSTATE_STATUS_TEXT);
            // A restored status line is shown again at once.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SSTATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SSTATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SSTATE_PLAYLIST_IS_EXPANDABLE);
        }
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        if (! Podcast19861_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19861_track_types, R.array.Podcast19861_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A shown or loading track info dialog sets the accepted age of the saved file to
                // 0; otherwise one day is accepted.
                long maxAge = showingTrackInfo || gettingInfo ? 0L : 86400000L;
                requestPlaylistLoad(maxAge);
            } else {
                // Load list directly
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A list that needs no expansion is built synchronously and shown at once, with no
                // load request involved.
                builder.name = "Podcast19861/podcast_playlist_19";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast19861_track_files, R.array.Podcast19861_track_titles, R.array.Podcast19861_track_descriptions, R.array.Podcast19861_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast19861_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On recreation these flags come from the saved bundle instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19861_track_types, R.array.Podcast19861_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast19861_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * The info dialog's scroll offset is read from its view at save time, so onPrepareDialog can
     * scroll back after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(SSTATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(SSTATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SSTATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SSTATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(SSTATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SSTATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SSTATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SSTATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SSTATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SSTATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SSTATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SSTATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SSTATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SSTATE_STATUS_TEXT, statusText);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while track info loads; cancelling it cancels
     * the fetch and removes the dialog, so the next showDialog builds a fresh one. Dialog 2 is the
     * info dialog, whose inflated view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Both its OK button and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(this.getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * trackInfoTask is the running loader, cancelled by the progress dialog's cancel and by
     * onDestroy. pendingTrackItem is the item being loaded, and showingTrackInfo is true while the
     * info dialog should be visible.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    AudioItem pendingTrackItem;
    boolean showingTrackInfo;

    /**
     * For dialog 2, fills the views from the trackInfo fields, hiding the heading, separator and
     * text of each section whose text is empty, and restores the description's scroll. For dialog
     * 3, picks a loader by item kind and starts it with a listener that shows dialog 2 on success.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // before layout, the stored offset could exceed the scroll range.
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    final boolean isLiveStream = item.type.isLiveStream();
                    // Live streams are fetched with RemoteTrackInfoTask unless isPendingChange
                    // rejects the URL, in which case the dialog opens at once with empty
                    // statistics.
                    if (isLiveStream) {
                        if (isPendingChange(item.uri)) {
                            pendingTrackItem = item;
                            RemoteTrackInfoTask.FetchListener statusListener = new TrackDownloadListener(this, item);
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(statusListener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoLoader task = new AssetInfoLoader(listener);
                            trackInfoTask = task;
                            try {
                                String asset = item.uri;
                                String audioFolderPath = playlist != null ? playlist.folder : null;
                                // Assets are opened under the playlist folder when it has one.
                                // Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3";
                                // with a null or empty folder, "ep1.mp3" is opened as is.
                                if (audioFolderPath != null && ! "".equals(audioFolderPath)) {
                                    asset = audioFolderPath + "/" + asset;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(asset);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            if (handler != null) {
                                                showTrackInfo(item, null);
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items have their metadata read from the URI by
                            // StreamMetadataTask.
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing to load, the progress dialog is removed on a later handler pass
                    // rather than during its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cancels any outstanding info fetch and drops the player reference before the superclass
     * tears down.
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
     * -1 means no swatch color, in which case the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Stores list scroll and player state each time the activity pauses. retainingInstance is
     * cleared here and set again by onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On returning to an expandable list, the manager's last status picks the action: EXPANDED
     * re-expands, SAVED reloads the file accepting one day of age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast19861_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load again, using cache if recent
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * The jump-to-current item is visible under the same test that onOptionsItemSelected applies:
     * the player holds this list and the list has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean canShowCurrentTrack = false;
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isCurrent && trackIndex != -1) {
                    canShowCurrentTrack = true;
                }
            }
            item.setVisible(canShowCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the list menu, then either shows the share item always as an action with its icon
     * or removes it. The refresh item is kept only while needRefreshAction holds, and a deferred
     * showRefreshAction runs now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * listIndex, playerState and currentTrack are stored in the activity's preferences by
     * saveListState; the other keys go into the instance state bundle.
     */
    static private final String SSTATE_LIST_INDEX = "listIndex";
    static private final String SSTATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static private final String SSTATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    static private final String SSTATE_LAST_BAD_7_HTML = "LastBad7Html";
    static private final String SSTATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static private final String SSTATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static private final String SSTATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static private final String SSTATE_TRACK_INFO_YEAR = "TrackInfoYear";
    static private final String SSTATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static private final String SSTATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static private final String SSTATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    static private final String SSTATE_STATUS_TEXT = "StatusText";
    static private final String SSTATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    static private final String SSTATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static private final String SSTATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static private final String SSTATE_PLAYER_STATE = "playerState";
    static private final String SSTATE_CURRENT_TRACK = "currentTrack";

    /**
     * Returns true when an item is handled here. The shuffle items, and the repeat items when
     * there is no list, also pass on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId) {
            // Refresh saves scroll and state, then re-expands the playlist from resources with the
            // refresh progress shown.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                String event = buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                boolean ok = false;
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isCurrent && trackIndex != -1) {
                        ok = true;
                        Intent intent = new Intent(this, Podcast19861_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast19861_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (! ok) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } break;
            // Only the list's mode changes here; handled stays false, so the superclass also
            // receives the item.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = newMode;
                }
                handled = false;
            } break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = newMode;
                }
                handled = false;
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            } break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
            } break;
            case R.id.share: {
                String shareText = "";
                // With an active player, the share text is its now-playing text plus the current
                // item's URI, and the no_track text is never shared. Without an active player, the
                // list's current item is described instead, and the app name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    // Get the current track
                    String currentTrackTitle = audioService.getNowPlayingText();
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0 && ! currentTrackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTrackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            } break;
            case R.id.preferences: {
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
            } break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm. A grant sets the sound for
     * the track in pendingPermissionCode, while a denial does nothing. The pending pair is cleared
     * afterwards for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isDetailActivity() {
        boolean isDetailActivity = false;
        return isDetailActivity;
    }

    /**
     * Binds the player with a START intent without starting it, while the cache service is both
     * started and bound with BIND_IMPORTANT. A cache service still bound from before only has its
     * files reselected. Each receiver is created and registered once; onStop unregisters and nulls
     * them, so the next onStart registers them again.
     */
    @Override
    public void onStart() {
        super.onStart();
        preferredPlayerType = PodcastPreferences.getDefaultPlayMode(this);
        // serviceStarting prevents a second bind before onServiceConnected sets serviceBound.
        if (! serviceBound && ! serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, Podcast19861.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (! audioCacheBound && ! audioCacheStarted) {
            audioCacheStarted = true;
            Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast19861_cache.dat");
        }
        if (audioCacheReceiver == null) {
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
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * On connect, takes the AudioService from the binder. If the player holds a non-empty copy of
     * this playlist, the activity adopts that object so both share index and state. If the player
     * holds no list, this one is sent, and a different non-empty player list is left alone. Then
     * reconciliation runs, pending auto-play starts, and the menu is rebuilt so jump-to-current
     * can appear.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder playerBinder = (ServiceBinder) service;
            audioService = (AudioService) playerBinder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty player list is treated like none and replaced by this activity's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopt the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Send our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                syncTask = new CacheSyncTask();
                if (syncTask != null) {
                    syncTask.execute();
                }
                // An explicit track wins over pendingAutoPlay; unlike refreshAdapter, this path
                // starts play whatever the player's current state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been unexpectedly disconnected
            serviceBound = false;
        }

    };

    /**
     * Saves an expandable list unless the manager is already saving or expanding, and cancels the
     * sync task. It then unbinds both services, detaches the cache from the adapter, asks the
     * cache to save, unregisters the four receivers, and drops cached views and the refresh
     * progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (! Podcast19861_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter stops reading the cache before the cache service is unbound.
            adapter.setCache((CacheSnapshot)null);
        }
        // The save is requested while audioCacheService still holds the bound service; it is
        // nulled just below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * On connect, selects audio_cache.dat as the active file and preloads this podcast's file. It
     * lets the player use the cache when the player holds this list, hands the cache to the
     * adapter, and starts a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast19861_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            syncTask = new CacheSyncTask();
            if (syncTask != null) {
                syncTask.execute();
            }
        }

        // On an unexpected disconnect the adapter is given a null cache, while audioCacheService
        // itself is left set.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been unexpectedly disconnected
            audioCacheBound = false;
            adapterSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(adapterSource);
            }
        }
    };

    /**
     * Each tick applies the current blinkVisible value and then flips it, so visibility alternates
     * tick by tick. Nothing happens until the time view has been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Polls the player position into the seek bar and time text. It reschedules itself on the seek
     * bar every 1000 ms only while the player is playing. A position of -1 is written to the seek
     * bar as is and shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(buildTimeText(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Keep polling
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

/**
 * Passes RemoteTrackInfoTask results to the activity. A fetch result opens the statistics dialog
 * through showTrackInfo; for response codes -3 and -1, the error message is stored in lastBadHtml.
 */
static final class TrackDownloadListener implements RemoteTrackInfoTask.FetchListener {
	final Podcast19861 owner;
	final AudioItem item;

	TrackDownloadListener(Podcast19861 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onFetched(ListenerStats result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorMessage, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = errorMessage;
		}
	}
}

/**
 * Removes the progress dialog and shows the unable_to_get_track_info toast.
 */
static final class TrackInfoErrorRunnable implements Runnable {
	final Podcast19861 owner;

	TrackInfoErrorRunnable(Podcast19861 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/**
 * Receives metadata for assets and non-live items. It clears the fetch and fills artist, album and
 * year from the TrackInfo, or blanks them when it is null. prepareTrackInfoDialog removes the old
 * info dialog first, so the dialog shown is freshly built.
 */
static final class TrackInfoLoadedListener implements TrackInfoListener {
	final Podcast19861 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Podcast19861 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;

		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}

/**
 * Shows the info dialog with title and description only, after removing the progress dialog and
 * any earlier info dialog.
 */
static final class ShowTrackInfoRunnable implements Runnable {
	final Podcast19861 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Podcast19861 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
}
