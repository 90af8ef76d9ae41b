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

/**
 * IntentService runs queued intents one at a time on a single worker thread, so LOAD, EXPAND and
 * SAVE never overlap. Cancel is handled in onStartCommand, because an intent queued behind running
 * work would arrive too late to stop it.
 */
public class Podcast10728_PlaylistManager extends IntentService {
    // Volatile because it is accessed both by the worker thread carrying out the actions and
    // by the thread that onDestroy runs on
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so the playlist outlives this service instance. It is replaced by a successful load,
     * by an expansion and by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    private static final String prefix = "com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.";
    public static String getPrefix() {
        return prefix;
    }

    static final private String STATUS_PREF = "STATUS";

    public static final String PLAYLIST_PREFS_NAME =
            "com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager";

    // Default maximum age of a loaded playlist: one day
    private static final long AGE_CLEAN_MILLI = 86400000L;

    /** Intent actions that the playlist management thread can carry out- note no stop */
    private static final String ACTION_LOAD =
            "com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.action.CANCEL";

    /* extras available to individual actions carried out by the playlist management thread */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Intent actions broadcast by the playlist management thread */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.broadcast.ERROR";

    /** Extras available to broadcast intents */
    public static final String BROADCAST_EXTRA_FILENAME =
            "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME";
    public static final String BROADCAST_EXTRA_PLAYLIST_ID =
            "com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_EXTRA_STATUS =
            "com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS";

    // Intent to load the given playlist file without any check of its age
    static Intent buildLoadIntent(Context context, String playlistFile) {
        Intent loadIntent = new Intent(
                ACTION_LOAD,
                null, context, Podcast10728_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFile);
        // A max age of 0 turns off the age check in loadPlaylist. Leaving the extra out would
        // apply the one-day default instead.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

    /**
     * status always starts as Unknown
     * this class reads/writes it from shared prefs
     * static variable for loaded playlist
     *
     * a few static methods here to find the status from outside
     */

    /**
     * Load a playlist from local storage, check its downloaded date to see if it's too old
     * returns the loaded playlist, or null with the reason it couldn't be provided in the status
     * @param playlistFile the file to load the playlist from
     * @param maxAgeMillis the maximum age of the playlist, no check if not positive
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        // NOTE: assuming that you're already setting status to LOADING
        Playlist newPlaylist = null;
        // Assigned to the field before loading so onStartCommand and onDestroy can mark it
        // cancelled while the load runs.
        this.playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            // Find out if the playlist exists locally
            try {
                // Taken before the load, so time spent loading does not count toward the
                // playlist's age.
                long nowMillis = System.currentTimeMillis();
                playlistStore.load(this, playlistFile);
                // Returns null, with ERROR_LOADING for a failure. onHandleIntent then decides, from
                // the cancel flags, whether this counts as a cancel.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // the loading got interrupted- this takes precedence over the stale check
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Check last load date
                long playlistAge = nowMillis - playlistStore.timestamp;
                // A timestamp in the future gives a negative age and also counts as stale.
                // Example: with a one-day max (86400000), a playlist stamped two days ago has age
                // 172800000 and is STALE.
                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                newPlaylist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only about fresh loads, never stale or failed ones.
                AudioService.onPlaylistLoaded(newPlaylist);
            } catch (FileNotFoundException fnfex) {
                // This catch must stay before the IOException catch, since FileNotFoundException
                // is a subclass and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Read playlist status preference, return Unknown if it hasn't been written yet
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                String statusString = prefs.getString(STATUS_PREF,
                        PlaylistStatus.UNKNOWN.name());
                // valueOf throws if the stored text is not a constant name, so renaming a
                // PlaylistStatus constant affects statuses already saved in prefs.
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    /**
     * Save a given playlist to the given file
     */
    private void savePlaylist(final Playlist playlistToSave, final String playlistFile) {
        // A null or empty file name is reported as ERROR_SAVING, and the broadcast then carries no
        // file name.
        if (playlistToSave == null ||
                playlistFile == null || "".equals(playlistFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
            return;
        }
        // SAVING is set before the store exists. onDestroy checks this status and leaves the store
        // alone while a save is running.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, playlistFile);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(playlistFile);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
        }
    }

    /**
     * Let the app know what status we've reached
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because the broadcast methods send status.name() from the field,
        // not from prefs.
        this.status = status;
        writeStatusPref(STATUS_PREF, status);
    }

    /**
     * Write a preference for the playlist status
     */
    private void writeStatusPref(final String key, final PlaylistStatus status) {
        SharedPreferences prefs =
                this.getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so readStatus in other components sees the new
                // value before any broadcast that follows.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastSaved(final String playlistFile) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(BROADCAST_EXTRA_FILENAME, playlistFile);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String playlistFile, String playlistID) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this, because the reported status is read from the
        // field.
        localIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        // Either identifier is only included when it is available
        if (playlistFile != null) {
            localIntent.putExtra(BROADCAST_EXTRA_FILENAME, playlistFile);
        }
        if (playlistID != null) {
            localIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, whether or not a save after expanding was requested.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * 1. LOAD: load the file and send results back as broadcast message
     * 2. EXPAND: take a loaded playlist and expand it out, save if necessary
     * 3. SAVE: accept a playlist and save it
     * When it finishes with a job- it provides a status flag, writes that status to system prefs and
     * sends a broadcast to its receivers
     */
    public Podcast10728_PlaylistManager() {
        super("Podcast10728_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker. The CANCEL
        // intent still goes to super and is queued, where onHandleIntent ignores it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Flag the cancel so the thread code can handle it
                cancelled = true;
                // Stop the actual playlist expander/loading Task
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Make this service go away
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // This isn't called if the system kills a thread off-
        // if you cancel from the foreground the call to stopSelf()
        // should make us arrive here
        if (status != PlaylistStatus.SAVING) {
            // Reached only when the status is not SAVING, so a save in progress is left to finish.
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // loadPlaylist expects LOADING to be set already.
                setStatus(PlaylistStatus.LOADING);
                // load a playlist and report results with a broadcast intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing. buildLoadIntent passes 0 to skip
                // the age check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AGE_CLEAN_MILLI);
                // This local hides the static field. The static field changes only through
                // broadcastPlaylistLoaded.
                Playlist loadedPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // The cancel check comes first, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist was returned.
                    if (this.cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(loadedPlaylist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // expand the existing playlist
                Playlist loadedPlaylist = this.loadedPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The ID is captured here because broadcastPlaylistExpanded later replaces the
                // static playlist.
                String currentPlaylistID = loadedPlaylist.id;

                final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // An empty file name disables saving whatever the extra says. A null name does
                // not, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(playlistFile)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Assigned to the field before building so onStartCommand and onDestroy
                        // can cancel it mid-build.
                        playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] fileNames = resources.getStringArray(fileNamesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypeResId);

                            // The constructor takes only the ID and title, so the other metadata
                            // is copied over here.
                            playlistExpander.description = loadedPlaylist.description;
                            playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                            playlistExpander.author = loadedPlaylist.author;
                            playlistExpander.link = loadedPlaylist.link;
                            expandedPlaylist = playlistExpander.addTracks
                                    (fileNames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Check if the playlist expansion is complete and report the result back
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistID);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    // Status EXPANDED is broadcast before any save starts. The save then sends its
                    // own SAVED or ERROR broadcast.
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // save if required
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFile);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // save the existing playlist
                final Playlist playlistToSave = loadedPlaylist;
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, playlistFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Tell listeners that we've loaded a playlist and are ready to
     * expand
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set up loaded playlist
            loadedPlaylist = playlist;
            localIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
            localIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    /**
     * Tell listeners that we haven't loaded a playlist. The listeners will need to handle any reasons
     * for non-loading via the status
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status gives listeners the reason: STALE, NOT_FOUND or ERROR_LOADING.
        localIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        localIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            localIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }
}
