/*
 * Runs playlist load, expand and save requests as queued background work, chosen by the action
 * string on each incoming intent. Each request records its progress as a PlaylistStatus, which
 * setStatus keeps both in a field and in shared preferences, so the static readers can check it
 * from any component through a ContextWrapper. A successful load or expand replaces the static
 * current playlist, and a later save writes that playlist out. Results go out as local broadcasts
 * that carry filename, playlist id or status extras. A cancel intent is handled in onStartCommand
 * before it is queued, so it can flag and stop the loader or builder the worker thread is using.
 */
package com.mivorio.dev476632.app434497;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11105_PlaylistManager extends android.app.IntentService {
    /**
     * Sets max age to 0, and loadPlaylist only checks staleness when the max age is above 0, so a
     * file loaded with this intent is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11105_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the preferences are null or the key has never been written; otherwise
     * maps back the constant name that saveStatus stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences sp = context.getSharedPreferences(PACKAGE_PREFS, 0);
        if (sp != null) {
            if (sp.contains(PROP_STATUS)) {
                result = PlaylistStatus.valueOf(sp.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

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

    public static String getPrefix() {
        return ("com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager" + ".");
    }

    /**
     * Shared through a static field rather than the service instance, so the playlist outlives the
     * service and stays visible to callers that never bind to it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    public Podcast11105_PlaylistManager() {
        super("Podcast11105_PlaylistManager");
    }

    @Override
    public void onCreate() {
        // The broadcaster must exist before any intent is handled, because every result path in
        // onHandleIntent sends through it.
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent) {

        // The platform may pass a null intent when it restarts the service; there is no action to
        // run then.
        if (intent == null)
            return;

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the default is 24 × 3,600,000 = 86,400,000 ms, or one day.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000L);

            String broadcast_action = null;

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // The cancel flag and task states are set on the main thread by onStartCommand or
            // onDestroy, so they are checked only after the blocking load returns.
            if (cancelled || (ioTask != null && ioTask.isCancelled())
                    || (expandTask != null && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    broadcast_action = "com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.broadcast.PLAYLIST_LOADED";
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(broadcast_action);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                broadcast_action = "com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(broadcast_action);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Intent broadcastIntent;
            Playlist playlist = getCurrentPlaylist();
            String playlistId = playlist != null ? playlist.id : null;
            Playlist newPlaylist = null;
            if (playlist != null) {
                // Each id must name a string-array resource; 0 is only the default when an extra
                // is missing, so callers are expected to supply all four.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, e.g. "" gives false; a null filename still
                // reads the extra, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        String[] filesArray;
                        String[] titlesArray;
                        String[] descriptionsArray;
                        String[] trackTypesArray;
                        // Kept in a field so that onStartCommand and onDestroy can cancel the
                        // build while it runs on this thread.
                        expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expandTask != null) {
                            filesArray = res.getStringArray(files_res_id);
                            titlesArray = res.getStringArray(titles_res_id);
                            descriptionsArray = res.getStringArray(descriptions_res_id);
                            trackTypesArray = res.getStringArray(track_types_res_id);
                            expandTask.author = playlist.author;
                            expandTask.link = playlist.link;
                            expandTask.description = playlist.description;
                            expandTask.imageUrl = playlist.imageUrl;
                            // The four arrays are passed in together as parallel per-track lists
                            // of file, title, description and track type.
                            newPlaylist = expandTask.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }

                // A cancel that arrives during addTracks or build is only noticed here, after the
                // result has been produced; the result is then thrown away.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (newPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Runs after the EXPANDED broadcast, so receivers learn of the new playlist
                    // before the status moves on to SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist the last load or expand left; if there is none, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Stays set for the rest of this service instance's life, so a request still
                // queued on it is also reported as cancelled.
                cancelled = true;
                if (ioTask != null) {
                    ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, which is why onHandleIntent has an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, ioTask is the saving loader, and leaving it alone lets a
        // save in progress finish.
        if (status != PlaylistStatus.SAVING) {
            if (ioTask != null && (ioTask.isRunning() || ioTask.isPending())) {
                ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        long lastModified, now, age;
        Playlist result = null;

        PlaylistStatus ps = null;

        ioTask = new Playlist.PlaylistLoader();

        if (ioTask != null) {
            try {
                // Taken before the load, so the time spent reading does not count toward the
                // file's age.
                now = System.currentTimeMillis();
                ioTask.load(this, filename);
                // A cancelled load matches neither branch and leaves the status at LOADING;
                // onHandleIntent then sees the cancelled task and reports CANCELLED_LOADING.
                if (!(ioTask.isCancelled() || ioTask.hasFailed())) {
                    lastModified = ioTask.timestamp;
                    // Example: with the one-day default of 86,400,000 ms, a file stamped two days
                    // earlier has an age of 172,800,000 ms and is reported STALE with a null
                    // result.
                    age = now - lastModified;
                    // a file older than maxAgeMillisecs (or dated in the future) is stale
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = ioTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service is told only about fresh loads; stale, missing or
                        // failed files return null without notifying it.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (ioTask.hasFailed()) {
                    ps = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                ps = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                ps = PlaylistStatus.ERROR_LOADING;
            }
            // Error statuses are applied once, after the try, so a missing file (NOT_FOUND) and
            // other I/O errors (ERROR_LOADING) end in the same way.
            if (ps != null) {
                setStatus(ps);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because the expand path calls this method directly without going through
        // the SAVE branch.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader in the shared field, so onDestroy sees this save under the SAVING
        // status and does not cancel it.
        ioTask = new Playlist.PlaylistLoader(playlist);

        if (ioTask != null) {
            try {
                ioTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after setStatus already sees
     * the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        android.content.SharedPreferences sp = getSharedPreferences(PACKAGE_PREFS, 0);
        android.content.SharedPreferences.Editor editor = sp != null ? sp.edit() : null;
        if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus with the error status before
     * calling this method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(PROP_STATUS, status);
    }

    /**
     * Static, so it is shared by every service instance and by the static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because these fields are written on the main thread by onStartCommand and read on
     * the worker thread that handles intents.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader ioTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Used both as the preferences file name that setStatus writes to and readStatus reads from.
     */
    private final static String PACKAGE_PREFS = "com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager";
    private final static String PROP_STATUS = "STATUS";

    private final static String ACTION_LOAD = "com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.mivorio.dev476632.app434497.Podcast11105.PlaylistManager.action.CANCEL";

    private final static String EXTRA_FILENAME = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = "com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
