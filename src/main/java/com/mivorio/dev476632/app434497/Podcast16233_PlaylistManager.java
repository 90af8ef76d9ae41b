/*
 * Runs playlist jobs for the app on an IntentService worker thread, one queued intent at a time:
 * LOAD reads a saved playlist file, EXPAND builds a larger playlist from the current one plus
 * tracks from string-array resources, and SAVE writes the current playlist to a file. Each step
 * sets a status that is kept in a field and also committed to private SharedPreferences, and every
 * outcome is sent as a local broadcast. The static currentPlaylist links the jobs: LOAD and EXPAND
 * replace it, while EXPAND and SAVE read it. CANCEL is caught in onStartCommand on the main
 * thread, which sets a volatile flag and cancels the active loader or builder so the worker sees
 * it. Static helpers let other components read the saved status and the shared playlist without a
 * service instance.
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

public class Podcast16233_PlaylistManager extends IntentService {
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the current load or save, replaced by each one and kept here so a cancel or
     * onDestroy can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read it,
     * so the failure status must be set before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives the service instance, which an IntentService stops once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;
    
    public Podcast16233_PlaylistManager() {
        super("Podcast16233_PlaylistManager");
    }

    /**
     * Sets max age to 0, which loadPlaylist treats as no age limit, so any readable saved playlist
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.action.LOAD", null, context, Podcast16233_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }
    
    /**
     * Returns null on a stale, missing, unreadable, cancelled or failed load. In the cancelled
     * case the status is left unchanged; a failed load sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the saved data, taken as load start minus the loader's timestamp.
                    // E.g. a file saved 5000 ms before the load, with max age 86400000, gives 5000
                    // and is accepted. A timestamp after load start gives a negative age, which
                    // counts as stale unless max age is 0 or less.
                    long loadTime = loadStart - loader.timestamp;
                    if (maxAgeMillisec <= 0 || ((loadTime >= 0) && (loadTime <= maxAgeMillisec))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before onHandleIntent makes this playlist
                        // current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING below.
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // saved becomes true only after save returns, so an IOException leaves it
                    // false and reports ERROR_SAVING with the filename.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus from another component sees the new status as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise maps the stored enum name back
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the saved status rather than the field, so callers need no service
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * The STATUS extra comes from the status field, so callers set the failure status first; a
     * null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        //broadcast an error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        //broadcast that the playlist was saved
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Common prefix of this service's action strings.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.";
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because every broadcast is sent from onHandleIntent, which runs only after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled on destroy; a pending or running load is marked
        // CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms (24 hours) applies only when the intent has no
                // max-age extra; createLoadIntent always sets 0.
                long maxAgeMillisec = intent.getLongExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    //load the list
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
                    // A cancel, seen through the flag or through either worker object, wins over
                    // any loaded result and reports CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            //broadcast playlist loaded event
                            Intent broadcastIntent = new Intent();                
                            broadcastIntent.setAction("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist get this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        //broadcast playlist not loaded event
                        Intent broadcastIntent = new Intent();                
                        broadcastIntent.setAction("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries the reason for failure: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                
            } else if ("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist;
                Playlist expandedPlaylist = null;
                // EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist; with
                // none it reports ERROR_EXPANDING without an id.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;
                    playlist = basePlaylist;
                    
                    // Each id names a string array read below, and the four arrays go together to
                    // addTracks; an id missing from the intent reads as 0.
                    int filesRid = intent.getIntExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRid = intent.getIntExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsRid = intent.getIntExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesRid = intent.getIntExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME");
                    // Needs SAVE_AFTER_EXPANDING set to true and a filename that is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = (!"".equals(saveFileName) && intent.getBooleanExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    //add tracks to expand the list
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        // Returns before building, so currentPlaylist still holds the base.
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new builder takes the id, name and metadata of the base
                            // playlist, so the expanded playlist keeps the base id.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filesToLoad = res.getStringArray(filesRid);
                                String[] trackTitles = res.getStringArray(titlesRid);
                                String[] trackDescriptions = res.getStringArray(descsRid);
                                String[] trackTypes = res.getStringArray(typesRid);
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                playlist = expander
                                    .addTracks(filesToLoad, trackTitles, trackDescriptions, trackTypes)
                                    .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancel during the build is only checked once build returns; in that case
                    // the base stays current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(basePlaylist);

                        if (playlist != null) {
                            //broadcast playlist expanded event
                            Intent broadcastIntent = new Intent();                
                            broadcastIntent.setAction("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            expandedPlaylist = playlist;
                            // The built playlist replaces the shared one, so a later SAVE or
                            // EXPAND works from it.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        //save playlist if requested
                        if (saveAfter) {
                            // The save runs after the EXPANDED broadcast, so status then moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, saveFileName);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                                
            } else if ("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
                
            } else if ("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.action.CANCEL".equals(action)) {
                //do nothing - handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on the main thread, because onHandleIntent takes queued intents
        // one at a time and would reach a CANCEL only after the current job ends.
        if ((intent != null) && "com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service; onDestroy then cancels the loader and builder
            // again if they are still pending or running.
            stopSelf();
        }
        // super still queues every intent, CANCEL included, for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
} //end Service class
