/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file and checking its
 * age, expanding the loaded playlist with tracks from string-array resources, and saving a
 * playlist to a file. Each step records its progress twice: in the volatile status field and in
 * shared preferences, so other contexts can read it through readStatus. The result is then
 * announced by a local broadcast. The static loadedPlaylist carries the result of one intent to
 * the next, so EXPAND and SAVE work on whatever an earlier LOAD, EXPAND or setLoadedPlaylist left
 * there. CANCEL is acted on in onStartCommand on the main thread, so it can stop a loader or
 * builder that the worker thread is still running.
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

public class Podcast16234_PlaylistManager extends IntentService {
    // Create an intent that loads the playlist from the given file, accepting it whatever its age.
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast16234_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 turns off the staleness test in loadPlaylist, because that test needs
        // maxAgeMilliSecs > 0; without this extra, onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Prefix for action and broadcast names; extras use the separate EXTRA_PREFIX below.
     */
    private static final String PREFIX = "com.mivorio.dev476632.app434497.Podcast16234.PlaylistManager.";

    private static final String PREFS_NAME = "com.mivorio.dev476632.app434497.Podcast16234.PlaylistManager";

    /**
     * Worker-thread copy of the persisted status, volatile because onDestroy reads it on the main
     * thread; the broadcasts send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by CANCEL and never reset, so every later LOAD or EXPAND on this
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile so a cancel on the main thread reaches the object the worker is using; loader is
     * also replaced by savePlaylist, which is why onDestroy checks the status before cancelling
     * it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    // The playlist most recently loaded or expanded by the service.
    private static Playlist loadedPlaylist;

    // The status is kept in shared preferences so that any context can check it.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

        // Reading from preferences rather than the field lets any context check progress, even
        // when the service is not running; the last status written stays there after the service
        // stops.
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            final String status = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Enum valueOf throws IllegalArgumentException if the stored string is not a
            // PlaylistStatus constant name.
            storedStatus = PlaylistStatus.valueOf(status);
        }

        return storedStatus;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Sets the playlist that a later EXPAND or SAVE intent will use.
     */
    static void setLoadedPlaylist(Playlist pls) {
        loadedPlaylist = pls;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public Podcast16234_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast16234_PlaylistManager");
    }

    /**
     * Returns null when the read is cancelled or failed, when the feed is stale, or on an I/O
     * error; a cancelled read leaves the status as it was, a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String url, long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so a negative age means the loader's
                // timestamp is later than the start of the read.
                final long preReadTime = System.currentTimeMillis();
                loader.load(this, url);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long lastReadAge = preReadTime - loader.timestamp;
                    // Example: with a one-day maximum of 86400000 ms and a timestamp two days
                    // before preReadTime, lastReadAge is 172800000, which is more than the
                    // maximum, so the status is STALE and null is returned; a negative age is also
                    // stale.
                    final boolean staleFeed = (maxAgeMilliSecs > 0) && ((lastReadAge < 0) || (lastReadAge > maxAgeMilliSecs));
                    if (staleFeed) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it has to be caught first to get
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    // Extras use a prefix without the podcast part.
    private static final String EXTRA_PREFIX = "com.mivorio.dev476632.app434497.PlaylistManager.extra.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Error broadcasts carry the status name and, when known, the file name or playlist id.
     */
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    static boolean isExpanding(ContextWrapper context) {
        // These helpers go by the persisted status, so they see the state written by whichever
        // service instance ran last.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this manager, so none can run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running load unless a save is in progress.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            // Setting the state to CANCELLED is what makes the loader report isCancelled() to
            // loadPlaylist and onHandleIntent.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService handles intents one at a time, so a CANCEL that went through
            // onHandleIntent would only be seen after the current job ended; handling it here
            // takes effect while that job is still running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Cancel right away rather than waiting for the worker thread.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the loader and builder again if they
                // are still pending or running.
                stopSelf();
            }
        }
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the read so that isLoadingOrExpanding is true during
                // it.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long minFreshnessMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name fails at once; broadcastError leaves out the file name
                // extra when it is null.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, minFreshnessMS);
                    // Success or not-loaded is only broadcast when neither the service flag nor
                    // the loader nor the builder shows a cancel; otherwise CANCELLED_LOADING
                    // replaces whatever status loadPlaylist set.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, fileName);
                        } else {
                            // A null playlist covers stale, not found and failed reads; the
                            // broadcast's status extra tells them apart.
                            broadcastPlaylistNotLoaded(fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistID = playlist.id;
                    // These four ids name parallel string arrays that are passed to addTracks;
                    // each defaults to 0 when the extra is missing.
                    final int itemsResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test because "".equals(null) is false;
                    // savePlaylist then refuses it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    final Playlist expandedPlaylist;
                    if (!cancelled) {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Keep the builder in a field so that it can be cancelled.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (expander != null) {
                                    final String[] items = res.getStringArray(itemsResID);
                                    final String[] titles = res.getStringArray(titlesResID);
                                    final String[] descriptions = res.getStringArray(descriptionsResID);
                                    final String[] types = res.getStringArray(typesResID);

                                    // The builder constructor takes only the id and name, so the
                                    // other metadata is copied across by hand.
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.link = playlist.link;
                                    expander.imageUrl = playlist.imageUrl;
                                    expandedPlaylist = expander.addTracks(items, titles, descriptions, types).build();
                                } else {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        // A cancel before building returns at once, so no expanded or saved result
                        // follows.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    // A builder cancelled while it was building wins over any playlist it
                    // returned.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Tell the audio service that the playlist has been expanded.
                            AudioService.onPlaylistExpanded(playlist);
                            // This broadcast replaces loadedPlaylist with the expanded playlist,
                            // so that playlist is the one a later SAVE writes.
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (saveAfterExpanding) {
                                // The save runs after the expanded broadcast, so the status goes
                                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    // No playlist has been loaded yet.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is in loadedPlaylist; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Ignore, this is handled in onStartCommand...
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // The field is updated first, and then the key "STATUS" that readStatus reads.
        writeStatus("STATUS", status);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader that wraps this playlist takes the place of the reading loader, and
            // onDestroy does not cancel it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // This is reached on a null playlist, a null or empty file name, or an IOException,
        // because a successful save returns earlier.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is only replaced when a successful load is broadcast.
        loadedPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn from this status why nothing was loaded, for example STALE, NOT_FOUND or
        // ERROR_LOADING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fileName, String playlistID) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the broadcast that comes after it.
                editor.commit();
            }
        }
    }
}
