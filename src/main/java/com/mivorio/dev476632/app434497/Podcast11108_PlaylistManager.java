/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. A load reads a
 * file through Playlist.PlaylistLoader, refuses it as STALE when it is older than the allowed age,
 * and stores the result in the static currentPlaylist. An expand rebuilds that playlist with
 * tracks from four string-array resources and may then save it. Every step records a
 * PlaylistStatus both in the status field and in SharedPreferences, so the static helpers can
 * query progress without a running service. Cancel requests are caught in onStartCommand on the
 * main thread before they are queued, and they flag the loader or builder that is in flight.
 */
package com.mivorio.dev476632.app434497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11108_PlaylistManager extends IntentService {

    /**
     * Intent actions handled by onHandleIntent; ACTION_CANCEL takes effect only in onStartCommand.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev476632.app434497.Podcast11108.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast actions sent back to receivers; PLAYLIST_NOT_LOADED and ERROR carry EXTRA_STATUS
     * with the PlaylistStatus name.
     */
    public static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev476632.app434497.Podcast11108.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    public static final String EXTRA_STATUS = "com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS";
    /**
     * Default for a load intent without EXTRA_MAX_AGE_MILLISECS: the product is 86,400,000 ms,
     * computed in int arithmetic, which fits without overflow.
     */
    public static final long PLAYLIST_FILE_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
    /**
     * SharedPreferences file and key under which setStatus persists the status name.
     */
    private static final String STATUS_PREF_NAME = "com.mivorio.dev476632.app434497.Podcast11108.PlaylistManager";
    private static final String STATUS_PREF_STATUS = "STATUS";

    /**
     * Set only by a cancel request in onStartCommand and never reset, so any later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Loader and builder for the step now running; onStartCommand and onDestroy read them on the
     * main thread to cancel them, hence volatile. savePlaylist also replaces playlistFile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Shared across instances and with other classes through getCurrentPlaylist and
     * setCurrentPlaylist; an expand reads it and replaces it with the expanded result.
     */
    private static Playlist currentPlaylist;

    public Podcast11108_PlaylistManager() {
        // Names the IntentService worker thread.
        super("Podcast11108_PlaylistManager");
    }

    /**
     * Helper for building an intent that loads a playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11108_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age disables the staleness check in loadPlaylist, so a file loaded through
        // this helper is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before any intent is handled, and every broadcast
        // method needs it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is under way its loader is left alone; otherwise a pending or running
        // loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        String playlistId;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        // True only when an expand request asks to save and its filename is not the empty string.
        boolean saved = false;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports it while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_FILE_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel can arrive while loadPlaylist runs. The flag, a cancelled loader,
                    // or a cancelled builder left from an earlier expand each discard the result
                    // as CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes the shared current playlist before receivers
                            // are told, so a receiver calling getCurrentPlaylist sees it.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent errIntent = new Intent();
                        errIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        errIntent.putExtra(EXTRA_STATUS, status.name());
                        errIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(errIntent);
                    }
                } else { // Filename not supplied or invalid
                    // An empty or missing filename skips the loader and is reported through the
                    // generic ERROR broadcast, not PLAYLIST_NOT_LOADED.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on the shared current playlist; without one the request
                // ends as ERROR_EXPANDING, with neither filename nor id in the broadcast.
                Playlist playlistToBeExpanded = currentPlaylist;
                if (playlistToBeExpanded != null) {
                    playlistId = playlistToBeExpanded.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename also passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saved = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // Checked before any resource is read, so a cancel that arrived earlier skips
                    // the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.id);
                        return;
                    } else {
                        if (playlistToBeExpanded != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder takes the id and name, and the metadata below is
                                // copied over so that the expanded playlist keeps it.
                                expander = new Playlist.PlaylistBuilder(
                                        playlistToBeExpanded.id, playlistToBeExpanded.name);
                                if (expander != null) {
                                    String[] filenames  = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = playlistToBeExpanded.description;
                                    expander.imageUrl = playlistToBeExpanded.imageUrl;
                                    expander.author = playlistToBeExpanded.author;
                                    expander.link = playlistToBeExpanded.link;
                                    expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that reached the builder during the build discards whatever it
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // AudioService is given the playlist as it was before expansion; the
                        // expanded one then replaces currentPlaylist and is announced.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistToBeExpanded);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // The optional save moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so in that case EXPANDED is not the last status written.
                        if (saved) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else { // null
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread when the intent is delivered, ahead of the worker queue, so
            // it can reach a load or expand that is already running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf, onDestroy cancels any loader or builder that is still pending or
                // running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by IntentService; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading, so a cancel request can reach this loader while load
        // runs.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before load, so a slow read does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load sets no status here and returns null; onHandleIntent then finds
                // the loader cancelled and reports CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Nothing to convert
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // With the 24-hour default of 86,400,000 ms, a file stamped 25 hours ago gives
                    // a diff of 90,000,000 and is STALE. A timestamp in the future gives a
                    // negative diff and is also STALE. A max age of zero or less accepts any age.
                    long diff = now - playlistFile.timestamp;
                    if (maxAgeMillis > 0L && (diff < 0L || diff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Create playlist from file data
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH); // note: can't be STALE
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Reads the status persisted by setStatus.
    static PlaylistStatus readStatus(ContextWrapper context) {
        String statusName;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        // Returns UNKNOWN when nothing has been persisted yet. valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus name.
        if (pref != null && pref.contains(STATUS_PREF_STATUS)) {
            statusName = pref.getString(STATUS_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other classes replace the shared playlist that the next expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast11108_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a loader held in playlistFile, which onDestroy leaves alone
            // while the status is SAVING.
            if ((playlistFile = new Playlist.PlaylistLoader(playlist)) == null) {
                return;
            }
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    // Success returns at once; an IOException falls through to the ERROR_SAVING
                    // path below.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field serves this instance and broadcastError; the persisted copy serves the static
        // readStatus helpers.
        status = newStatus;
        saveStatus(STATUS_PREF_STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences pref = getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, newStatus.name());
                // commit writes synchronously, and every caller of setStatus runs on the worker
                // thread.
                prefEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which step failed and how, for example
        // CANCELLED_EXPANDING versus ERROR_EXPANDING; filename and playlist id are added only when
        // known.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status rather than the instance field, so they work without a
     * running service and report whatever was last written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
