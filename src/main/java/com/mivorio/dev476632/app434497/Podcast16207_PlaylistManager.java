/*
 * Runs playlist load, expand, save and cancel requests, one queued intent at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast whose action starts
 * with getActionPrefix(). Each step records a PlaylistStatus both in the status field and in
 * private shared preferences under STATUS, so the static isLoading, isExpanding and isBusySaving
 * helpers can read progress without a service instance. A successful load or expand stores its
 * result in the static currentPlaylist, which EXPAND and SAVE then read, so a load has to come
 * first. CANCEL is caught in onStartCommand on the main thread, which sets flags that the worker
 * checks after loading or building.
 */
package com.mivorio.dev476632.app434497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast16207_PlaylistManager extends IntentService {
    // singleton
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread; it starts as UNKNOWN for each instance even
     * if preferences hold an older value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every broadcast method
     * can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each load and each save, and read from the main thread by onDestroy and
     * onStartCommand to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Builder for the current expand; the main thread may call cancel() on it while the worker is
     * building.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled; // set when a cancel request arrives, so that no result is broadcast

    /**
     * Every action and broadcast name is this prefix plus a suffix, for example prefix +
     * "action.LOAD", so senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev476632.app434497.Podcast16207.PlaylistManager.";
    }

    public Podcast16207_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Podcast16207_PlaylistManager");
    }

    /**
     * Sends ERROR with the current status name so receivers can tell which step failed; the
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() in saveStatusPref writes synchronously, so a static reader sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref("STATUS", newStatus);
    }

    /**
     * Returns UNKNOWN when no STATUS key is stored; valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev476632.app434497.Podcast16207.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            retval = PlaylistStatus.valueOf(prefs.getString("STATUS", retval.name()));
        }
        return retval;
    }

    /**
     * Loads on the calling thread and returns a playlist only when it is fresh; a cancelled,
     * failed, stale, missing or unreadable file yields null. A cancelled load sets no status, so
     * the caller's LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // nothing to load
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    boolean expired = false;
                    // Example: with maxAge DAY_IN_MILLIS (86400000) and a timestamp 90000000 ms
                    // old, age exceeds the limit and the result is STALE; a future timestamp gives
                    // a negative age, which also counts as expired. A maxAge of 0 or less skips
                    // the check.
                    long ageInMilliseconds = now - playlistLoader.timestamp;
                    if (maxAgeInMilliseconds > 0) {
                        expired = ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds;
                    }
                    if (expired) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told about the playlist here, before the caller decides
                        // whether to broadcast PLAYLIST_LOADED.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // notify AudioService so it knows that a playlist is available
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // FileNotFoundException extends IOException, so it has to be caught first to
                // report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Creates an intent that starts this service to load a playlist file without an age limit.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 turns off the age check; when the extra is absent, onHandleIntent
        // defaults to one day instead.
        Intent retval = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast16207_PlaylistManager.class);
        retval.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
        retval.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return retval;
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING and an ERROR broadcast
     * without writing anything. Otherwise it moves SAVING to SAVED with PLAYLIST_SAVED, or to
     * ERROR_SAVING with ERROR on IOException. The new loader replaces playlistLoader, so a later
     * cancel targets the saver.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                // error
            } else {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void saveStatusPref(String keyName, PlaylistStatus statusVal) {
        // Uses the same preference file name as readStatus; commit() blocks until the write
        // finishes.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app434497.Podcast16207.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(keyName, statusVal.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Shared by every instance in the process; a successful load or expand on the worker thread
     * also overwrites it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING also counts as loading. Because the status is persisted, a process that dies
     * mid-load leaves LOADING stored until the next request changes it.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts, since an expand request saves its result when SAVE_AFTER_EXPANDING is
     * set.
     */
    static boolean isBusySaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(String filename) {
        // notify activity that the playlist has been saved
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader running a save is skipped while status is SAVING, so an in-progress write is
        // not interrupted; a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one queued request at a time on the worker thread, dispatching on the exact action
     * string; a null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent always sends 0.
                long maxAgeInMilliseconds = intent.getLongExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Any of three signals counts as cancelled, including an expander left from an
                    // earlier expand request; CANCELLED_LOADING then overwrites whatever status
                    // loadPlaylist set, even FRESH.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers STALE, NOT_FOUND and ERROR_LOADING. If the loader
                        // failed without throwing, STATUS reads ERROR_LOADING.
                        if (playlist == null) {
                            // Carries the status name so receivers can tell STALE, NOT_FOUND and
                            // ERROR_LOADING apart.
                            Intent intent2 = new Intent();
                            intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS", status.name());
                            intent2.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(intent2);
                        } else {
                            // result is ready
                            if (playlist != null) {
                                // notify listeners that the playlist has been loaded
                                Intent intent2 = new Intent();
                                intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers can call
                                // getCurrentPlaylist() at once.
                                currentPlaylist = playlist; // singleton
                                intent2.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename); // can access playlist via getCurrentPlaylist()
                                intent2.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expands currentPlaylist with four string-array resources whose ids arrive as
                // extras.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist emptyPlaylist = currentPlaylist;
                // Without a prior load there is nothing to expand; the ERROR broadcast then
                // carries no filename or id.
                if (emptyPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String emptyPlaylistId = emptyPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Each id defaults to 0, which is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException; callers must supply all four ids.
                    int filesResId = intent.getIntExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String emptyFilename = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not the empty string; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(emptyFilename) && intent.getBooleanExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before any building, so a cancel that arrives first skips the
                    // resource reads.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, emptyPlaylist.id);
                        return;
                    } else if (emptyPlaylist == null) {
                        // error, playlist not loaded
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            // error, no resources
                        } else {
                            // expand playlist
                            playlistExpander = new Playlist.PlaylistBuilder(emptyPlaylist.id, emptyPlaylist.name);
                            if (playlistExpander == null) {
                                // error
                            } else {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = emptyPlaylist.description;
                                playlistExpander.imageUrl = emptyPlaylist.imageUrl;
                                playlistExpander.author = emptyPlaylist.author;
                                playlistExpander.link = emptyPlaylist.link;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked again after building; a cancel takes priority over a built result.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, emptyPlaylistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, emptyPlaylistId);
                    } else {
                        // EXPANDED is stored before any save, so after saving the status ends as
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // tell AudioService that the playlist has been expanded
                        AudioService.onPlaylistExpanded(emptyPlaylist); // do this before overwriting currentPlaylist
                        if (expandedPlaylist == null) {
                            // error
                        } else {
                            // notify listeners that the playlist has been expanded
                            Intent intent2 = new Intent();
                            intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers get the expanded playlist
                            // from getCurrentPlaylist().
                            currentPlaylist = expandedPlaylist; // singleton
                            intent2.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id); // can access playlist via getCurrentPlaylist()
                            broadcastManager.sendBroadcast(intent2);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so this one request sends
                            // PLAYLIST_EXPANDED and then a save result.
                            savePlaylist(expandedPlaylist, emptyFilename);
                        }
                    }
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                Playlist emptyPlaylist = currentPlaylist;
                String emptyFilename = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME");
                savePlaylist(emptyPlaylist, emptyFilename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * CANCEL is handled here on the main thread because a queued intent would only reach
     * onHandleIntent after the current task finished. The intent is still passed to super and
     * queued, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Set first so the worker sees it even when no loader or expander exists yet.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop; onDestroy then repeats its own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
