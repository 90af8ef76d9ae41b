/*
 * Runs playlist work (load, expand, save) one intent at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the volatile field and in shared preferences under the key "STATUS", so other components can
 * poll it through readStatus and the is-helpers without binding to the service. The loaded or
 * expanded playlist is kept in a static field: LOAD and EXPAND replace it when they broadcast
 * success, EXPAND reads it as its input, and SAVE writes it out. A cancel is caught in
 * onStartCommand on the main thread and marks the current loader and builder while onHandleIntent
 * is still busy; the worker checks those marks after loading or building.
 */
package com.mivorio.dev476632.app434497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev476632.app434497.Playlist.PlaylistBuilder;
import com.mivorio.dev476632.app434497.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast19859_PlaylistManager extends IntentService {

    /**
     * Preferences file for the persisted status; readStatus and saveStatusPref must both use this
     * name or pollers will read a different file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager";

    /**
     * Every action and broadcast string below begins with this prefix, so a receiver can match any
     * of them by prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.";
    private static final String ACTION_LOAD = "com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, so senders must use these exact
     * constants rather than building keys from ACTION_PREFIX.
     */
    private static final String FILENAME = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS = "com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Max age used only when a LOAD intent lacks the extra; createLoadIntent always puts 0, which
     * turns the age check off.
     */
    private static final long ONE_DAY_AS_MILLISECONDS = 86400000L;

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent; checked after a load finishes and before an expand starts.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance and is shared with other classes through the
     * package accessors below.
     */
    private static Playlist currentPlaylist;

    public Podcast19859_PlaylistManager() {
        super("Podcast19859_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                ret = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist skip the freshness check, so the file is accepted whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Podcast19859_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the writer created by savePlaylist, so it is not
        // marked cancelled here; outside a save a pending or running load is.
        if (status != PlaylistStatus.SAVING) {
            // if there is a playlist loader, then we should make sure it's closed
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // Falls back to one day only when the extra is absent.
                final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, ONE_DAY_AS_MILLISECONDS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation from any source wins over the result: even a playlist that loaded
                // is dropped and reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result means not found, stale or failed; the NOT_LOADED broadcast carries
                // the status loadPlaylist set so receivers can tell which.
                if (p != null) {
                    broadcastPlaylistLoaded(p, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the playlist a previous load or expand left in currentPlaylist;
                // with none it reports ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist rawPlaylist = currentPlaylist;
                if (rawPlaylist != null) {

                    // Kept so error broadcasts after building still carry the source playlist's
                    // id.
                    String originalNonce = rawPlaylist.id;

                    // Resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four array
                    // ids must be supplied.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    boolean saveAfter = false;
                    // A null filename also passes this check, so saveAfter comes from the extra;
                    // savePlaylist then rejects the null filename with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist playlist = null;
                    // if the playlist was cancelled before even starting then skip expanding
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                        return;
                    } else if (rawPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistBuilder(rawPlaylist.id, rawPlaylist.name);
                            if (expander != null) {
                                // The four arrays are handed together to addTracks and the
                                // builder's result replaces nothing until build() returns.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                PlaylistBuilder builder = expander;
                                // Carries the source metadata over so the expanded playlist keeps
                                // it.
                                builder.author = rawPlaylist.author;
                                builder.link = rawPlaylist.link;
                                builder.category = rawPlaylist.category;
                                builder.imageUrl = rawPlaylist.imageUrl;
                                playlist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // if the playlist expanding was cancelled then exit
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalNonce);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the source playlist, while the broadcast, and
                        // through it currentPlaylist, gets the expanded one.
                        AudioService.onPlaylistExpanded(rawPlaylist);
                        broadcastPlaylistExpanded(playlist);
                        // Saving runs on the same worker thread, so the status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalNonce);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // this action is handled in the onStartCommand method below
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // flag the cancel request for the loader and expander
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancel, failure, staleness, missing file or I/O error; each case except
     * cancel sets its own status, and a cancel leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // if the loading was cancelled then exit
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long playlistAge = now - loader.timestamp;
                // Example: with a max age of 86400000 and a timestamp 90000000 ms before now, the
                // age exceeds the limit and the result is STALE; a timestamp after now gives a
                // negative age, which is stale too.
                if (maxAgeMilliSecs > 0L && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                    // the playlist is older than the max allowed age
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with a writer for this playlist; onDestroy reads the SAVING status
     * to leave that writer alone.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes to both the field and preferences, so in-process checks and pollers
     * from readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // A successful expand replaces the shared playlist at the moment it is announced.
            currentPlaylist = playlist;
            intent.putExtra(PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // A successful load replaces the shared playlist here, which is where EXPAND and SAVE
            // later read it from.
            currentPlaylist = playlist;
            intent.putExtra(FILENAME, filename);
            intent.putExtra(PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so receivers can tell NOT_FOUND, STALE and ERROR_LOADING apart.
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The nonce is the playlist id; both filename and id are optional, and the status name is
     * always included.
     */
    private void broadcastError(String filename, String nonce) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (nonce != null) {
            intent.putExtra(PLAYLIST_ID, nonce);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns without writing if the preferences or editor is null; commit() writes synchronously,
     * so the new status can be read as soon as setStatus returns.
     */
    private void saveStatusPref(final String key, final PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        editor.commit();
    }
}
