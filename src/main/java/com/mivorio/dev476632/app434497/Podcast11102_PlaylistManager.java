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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast11102_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onDestroy and
     * sendErrorBroadcast, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save. onStartCommand and onDestroy cancel it from the
     * main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request and never cleared, so every later load or expand handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist; // N.B. static so can't be GC'd

    private LocalBroadcastManager broadcastManager;

    public Podcast11102_PlaylistManager() {
        super("Podcast11102_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field is reused for saving, so it is left alone while SAVING to let a save in
        // progress finish writing the file.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Creates an intent to load a playlist.
     *
     * @param context the context of the requesting activity.
     * @param fileName the file containing the playlist.
     * @return An intent to load the specified playlist.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11102_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 accepts the file however old it is, because loadPlaylist treats any value
        // <= 0 as no limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * {@link IntentService} lifecycle method.
     *
     * Cancels any loading or expanding in progress and stops the service when a cancel
     * request arrives.
     *
     * @see Intent
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     * @param flags Additional data about this start request. Currently either
     *              0, {@link #START_FLAG_REDELIVERY}, or {@link #START_FLAG_RETRY}.
     * @param startId A unique integer representing this specific request to
     *                start. Use with {@link #stopSelfResult(int)}.
     *
     * @return the result of the {@link IntentService} implementation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * {@link IntentService} lifecycle method.
     *
     * Handles an intent and takes appropriate actions on a separate background thread.
     *
     * @see Intent
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Take one snapshot of the static, so a concurrent setCurrentPlaylist cannot
                // change the source halfway through expansion.
                final Playlist unexpandedPlaylist = currentPlaylist;
                final Playlist expandedPlaylist;
                if (unexpandedPlaylist != null) {
                    // All four resource ids are required. A missing extra gives 0, which is not a
                    // valid resource id, and getStringArray throws Resources.NotFoundException for
                    // it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off. A null name still counts as needing a
                    // save, and savePlaylist then reports ERROR_SAVING.
                    final boolean needToSave = !"".equals(fileName);
                    final boolean saveAfterReplacing = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && needToSave;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, unexpandedPlaylist!=null?unexpandedPlaylist.id:null);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if(expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = unexpandedPlaylist.author;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;
                                expander.description = unexpandedPlaylist.description;
                                expander.link = unexpandedPlaylist.link;
                                expandedPlaylist =
                                        expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel can arrive while addTracks/build runs, so the result of a cancelled
                    // expander is dropped even if it is non-null.
                    if(expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the playlist being replaced, not the expanded one.
                            AudioService.onPlaylistExpanded(unexpandedPlaylist);
                            if (expandedPlaylist != null) {
                                // Tell the UI that the Playlist has finished expanding.
                                final Intent mpdBroadcastIntent = new Intent();
                                mpdBroadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_EXPANDED);
                                mpdBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast goes out, so receivers calling
                                // getCurrentPlaylist already see the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                mpdBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(mpdBroadcastIntent);
                            }

                            // The save comes after the EXPANDED broadcast, so the UI is notified
                            // even if the save then fails with ERROR_SAVING.
                            if (saveAfterReplacing) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, unexpandedPlaylist!=null?unexpandedPlaylist.id:null);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, unexpandedPlaylist!=null?unexpandedPlaylist.id:null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 hours applies only when the extra is absent. createLoadIntent
                // always sends 0, meaning any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty name is reported as ERROR_LOADING without touching the loader.
                if(fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // A playlist may already have been created here, but it is discarded and
                    // currentPlaylist is left unchanged.
                    if(cancelled || (loader != null && loader.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    }
                    else if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    }
                    else {
                        // Broadcast a message so that the UI can do the next thing with the Playlist
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent mpdBroadcastIntent = new Intent();
                                mpdBroadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_LOADED);
                                mpdBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so receivers can fetch the playlist by
                                // calling getCurrentPlaylist.
                                currentPlaylist = playlist;
                                mpdBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                mpdBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(mpdBroadcastIntent);
                            }
                        } else {
                            final Intent mpdBroadcastIntent = new Intent();
                            mpdBroadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            mpdBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                            // It is ERROR_LOADING too when the loader reported an error without throwing.
                            mpdBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            mpdBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(mpdBroadcastIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before load(), so the file age is measured from when the request started,
                // not from when reading finished.
                final long startTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: start 10,000,000 and lastModified 9,000,000 give an age of
                    // 1,000,000 ms (about 17 min), which is fresh under the 86,400,000 default.
                    final long fileAgeMillis = startTimeMillis - loader.timestamp;
                    // A negative age (modification time after the start time) counts as stale
                    // unless maxAgeMillis <= 0.
                    if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    private void setStatus(final PlaylistStatus newStatus) {
        // Kept both in memory and in preferences, so the static getStatus checks work from other
        // components.
        status = newStatus;

        putStatus("STATUS", newStatus);
    }

    /**
     * Reads the persisted copy, which can trail the in-memory field. An unknown stored name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences managerPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if(managerPrefs != null && managerPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    managerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The first argument is the preferences key, not a status value.
     */
    private void putStatus(final String status, final PlaylistStatus val) {
        // Save the status down to persistent storage.
        final SharedPreferences managerPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(managerPrefs != null) {
            SharedPreferences.Editor statePrefs = managerPrefs.edit();
            if(statePrefs != null) {
                statePrefs.putString(status, val.name());
                // N.B. commit() returns false if save fails
                statePrefs.commit();
            }
        }
    }

    /**
     * Sends out a broadcast message indicating that an error occurred with the specified
     * <em>fileName</em> or {@link Playlist} <em>id</em>.
     *
     * <p>
     * N.B. Only one of <em>fileName</em> or <em>id</em> is required.
     * </p>
     *
     * @see #getStatus(ContextWrapper)
     * @param fileName filename containing the {@link Playlist}
     * @param id {@link Playlist} id
     */
    private void sendErrorBroadcast(final String fileName, final String id) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers must call setStatus before this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Saves the specified playlist to the specified file.
     *
     * @param playlist {@link Playlist} instance to be saved.
     * @param fileName filename into which {@link Playlist} instance should be saved.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // Stays false on every failure path, including a null playlist or an empty or null name,
        // and each of them ends in ERROR_SAVING.
        boolean done = false;
        if (playlist != null) {
            if(fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces any load loader. onDestroy skips cancelling it because status is
                // SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, fileName);
                        setStatus(PlaylistStatus.SAVED);
                        sendSavedBroadcast(fileName);
                        done = true;
                    } catch (IOException ie) {
                        // Saving the playlist failed.
                        ie.printStackTrace();
                    }
                }
            }
        }
        if(!done) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Checks if a play queue is being expanded.
     *
     * @param contextWrapper context wrapper so that it can be used in a static method.
     * @return <b>true</b> if a {@link Playlist} is being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if work is in progress on loading or populating a play queue.
     *
     * @param contextWrapper context wrapper so that it can be used in a static method.
     * @return <b>true</b> if a {@link Playlist} is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if work is in progress on saving or populating a play queue.
     *
     * @param contextWrapper context wrapper so that it can be used in a static method.
     * @return <b>true</b> if a {@link Playlist} is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends out a broadcast message indicating that the a {@link Playlist} instance was saved
     * into the specified file.
     *
     * @param fileName the file to which the {@link Playlist} instance was saved.
     */
    private void sendSavedBroadcast(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Allow the application context to get the prefix to help create the intent.
     *
     * @return String prefix.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    // Intent strings
    private static final String PREFIX = "com.mivorio.dev476632.app434497.Podcast11102.PlaylistManager.";
    // Extras use a prefix without the podcast part
    private static final String EXTRA_PREFIX = "com.mivorio.dev476632.app434497.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev476632.app434497.Podcast11102.PlaylistManager";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms (24 hours), which fits in int arithmetic before widening
     * to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
}
