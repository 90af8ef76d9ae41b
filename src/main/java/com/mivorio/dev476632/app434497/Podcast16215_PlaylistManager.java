/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks from string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so the static readStatus helpers can query progress from other
 * components without a service instance. Results reach listeners as local broadcasts, and a loaded
 * or expanded playlist becomes the process-wide current playlist. CANCEL is caught in
 * onStartCommand on the main thread, which flags cancellation and stops the loader and builder
 * while a queued request is still running.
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

public class Podcast16215_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by the static accessors; LOAD and EXPAND replace it, and SAVE
     * and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the worker thread and read from onStartCommand and
     * onDestroy on the main thread. This field holds whichever loader ran last, whether loading or
     * saving, so the cancel paths reach it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL intent and not cleared by this class, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value written by setStatus; sendError and the not-loaded broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast16215_PlaylistManager() {
        super("Podcast16215_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.action.LOAD", null,
                context, Podcast16215_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // no age limit
        return intent;
    }

    /**
     * Returns the parsed playlist only when the load succeeds and is fresh enough, and notifies
     * AudioService first. Otherwise it returns null and leaves the reason in the status: STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {

            try {
                // Captured before the load, so age is measured from the moment loading began.
                long now = System.currentTimeMillis();

                // attempt to load file
                playlistLoader.load(this, filename);

                // A cancel without an exception returns null and leaves status as the caller set
                // it; a failure sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {  // skip if cancelled or failed

                    // Example: with a max age of 86400000 ms and a file timestamp 25 hours old,
                    // age is 90000000, which exceeds the limit, so the result is STALE. A
                    // timestamp in the future gives a negative age and is also STALE. With a max
                    // age of 0 neither check applies.
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {  // 0 == no age limit
                        // file is too old
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // create playlist & track list
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a general loading error.
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static so other components can query progress. It reads the value setStatus persisted and
     * returns UNKNOWN when none is stored. storeStatus writes the enum name, which valueOf turns
     * back into the constant; any other text would make valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences
                ("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = "STATUS";
            if (prefs.contains(key)) {
                status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Every action and broadcast string in this class begins with this prefix; the extra keys use
     * a different one.
     */
    public static String getPlaylistManagerPrefix() {
        return "com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last stored state even when no
     * service instance is running.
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

    /**
     * A null playlist, or a null or empty filename, gets ERROR_SAVING and an error broadcast
     * before any file work. Otherwise a new loader wraps the playlist and replaces the loader
     * field, so cancel and destroy handling see the saving loader. Success sets SAVED and
     * broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, and the persisted copy is what readStatus and the is*
     * helpers see. commit() writes synchronously, so the value is stored before the next step,
     * such as a broadcast, runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;  // volatile
        storeStatus("STATUS", status);  // persisted so readStatus() can see it
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra reports the current status field, so callers set the failure status before
     * calling this. The filename and playlist ID are added only when not null.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.broadcast.ERROR");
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

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING, the loader's state is left untouched; otherwise a pending or
     * running loader is marked cancelled. A pending or running builder is cancelled regardless of
     * status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time, so queued LOAD, EXPAND
     * and SAVE requests never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours, when the extra is absent.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS"
                        , 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, because the CANCEL flag, a
                    // cancelled loader or a cancelled builder can appear while loadPlaylist runs.
                    // Any one of them turns the result into CANCELLED_LOADING.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the current one before the broadcast
                                // is sent, so a receiver calling getCurrentPlaylist sees it.
                                setCurrentPlaylist(playlist);
                                newIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);

                                newIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(newIntent);
                            }

                        } else {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason: NOT_FOUND, STALE or ERROR_LOADING.
                            newIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS", status.name());
                            newIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(newIntent);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }


            } else if ("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works from the current playlist; when there is none, it ends as
                // ERROR_EXPANDING.
                Playlist source = currentPlaylist;
                Playlist expanded = null;
                String filename = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;

                if (source != null) {
                    playlistId = source.id;

                    // These resource IDs default to 0 when absent. The caller must supply real
                    // string-array IDs, because getStringArray throws Resources.NotFoundException
                    // for an ID that does not exist.
                    int filesResId = intent.getIntExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME");
                    // Saving follows only when the flag is set and the filename is not empty. A
                    // null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, source.id);  // playlist ID
                        return;
                    } else if (source != null) {
                        Resources r = getResources();
                        if (r != null) {

                            // The builder copies the source's id, name, author, link, image URL
                            // and category, and takes its tracks from the four resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (playlistExpander != null) {
                                // populate arrays
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                playlistExpander.author = source.author;
                                playlistExpander.link = source.link;
                                playlistExpander.imageUrl = source.imageUrl;
                                playlistExpander.category = source.category;
                                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }

                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }

                // Checked after building, because a CANCEL can cancel the builder from the main
                // thread while addTracks or build runs.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }

                // A null result without cancellation, such as when getResources returns null, is
                // reported as ERROR_EXPANDING.
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(source);

                    if (expanded != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        newIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }

                    // The save runs on this same worker thread right after the EXPANDED broadcast,
                    // so the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }


            } else if ("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE uses the current playlist; when there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME"));

            } else if ("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand

            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while an earlier request is still being handled. The CANCEL intent is still passed to super
     * and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            // cancel any loader or expander that's already running
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
