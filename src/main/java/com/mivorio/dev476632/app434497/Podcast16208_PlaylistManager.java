/*
 * Runs playlist load, expand and save jobs in an IntentService: onHandleIntent takes queued
 * intents one at a time on a worker thread and reports each outcome as a local broadcast carrying
 * a filename, playlist id or status. Every status change is also written to shared preferences, so
 * other components can query progress through the static helpers without a reference to the
 * service. The loaded or expanded playlist sits in a static field that expand and save intents
 * read, so a load must succeed first. Cancel intents are acted on in onStartCommand, so they can
 * reach a job that is still running.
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

public class Podcast16208_PlaylistManager extends IntentService {
    /**
     * Incoming intent actions are matched against these with equals, so a sender must use exactly
     * these strings.
     */
    private static final String IT_PRE = getActionPrefix();
    private static final String ACTION_LOAD = IT_PRE + "action.LOAD";
    private static final String ACTION_EXPAND = IT_PRE + "action.EXPAND";
    private static final String ACTION_SAVE = IT_PRE + "action.SAVE";
    private static final String ACTION_CANCEL = IT_PRE + "action.CANCEL";

    private static final String BR_PRE = IT_PRE + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BR_PRE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BR_PRE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BR_PRE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BR_PRE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BR_PRE + "ERROR";

    /**
     * Extra keys use their own fixed prefix, which, unlike the action and broadcast names, has no
     * Podcast16208 segment.
     */
    private static final String EXTRA_PRE = "com.mivorio.dev476632.app434497.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PRE + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PRE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PRE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PRE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PRE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PRE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PRE + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PRE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PRE + "PLAYLIST_ID";

    /**
     * Static, so the playlist outlives each service instance; load and expand replace it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing here clears it, so once set it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the stored status, also used to fill EXTRA_STATUS in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Serves both loading and saving, since savePlaylist replaces it; onDestroy uses the status to
     * tell which job it belongs to.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Name of the shared-preferences file holding the persisted status.
     */
    private static final String PLAYLIST_MANAGER_STATE = "com.mivorio.dev476632.app434497.Podcast16208.PlaylistManager";

    private static final String STATUS = "STATUS";

    public static String getActionPrefix() {
	String packageName = "com.mivorio.dev476632.app434497";
	return packageName + ".Podcast16208.PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
	Podcast16208_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is absent; only enum names are ever written by putStoredStatus,
     * so valueOf gets back the stored constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper caller) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences sp = caller.getSharedPreferences(PLAYLIST_MANAGER_STATE, Context.MODE_PRIVATE);
	if (sp != null && sp.contains(Podcast16208_PlaylistManager.STATUS)) {
	    String statusString = sp.getString(Podcast16208_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name());
	    status = PlaylistStatus.valueOf(statusString);
	}
	return status;
    }

    /**
     * Every status change goes through here so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
	this.status = status;
	putStoredStatus(Podcast16208_PlaylistManager.STATUS, status);
    }

    static boolean isExpanding(ContextWrapper caller) {
	return (getStoredStatus(caller) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper caller) {
	PlaylistStatus status = getStoredStatus(caller);
	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper caller) {
	PlaylistStatus status = getStoredStatus(caller);
	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Podcast16208_PlaylistManager() {
	super("Podcast16208_PlaylistManager");
    }

    @Override
    public void onCreate() {
	super.onCreate();
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	// A loader created for saving is left alone, so destroying the service does not cut a save
	// short; a pending or running load is marked cancelled.
	if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
	    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	}
	if (expander != null && (expander.isPending() || expander.isRunning())) {
	    expander.cancel();
	}
	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
	    // Cancellation is done here, on the main thread, because onHandleIntent handles intents
	    // one at a time and would only see the cancel after the current job finished.
	    if (ACTION_CANCEL.equals(intent.getAction())) {
		cancelled = true;

		if (loader != null) {
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null) {
		    expander.cancel();
		}

		stopSelf();
	    }
	}
	// Every intent, cancel included, is handed to IntentService, which queues it for
	// onHandleIntent.
	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {
		setStatus(PlaylistStatus.LOADING);

		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// The default is one day (86,400,000 ms); a value of 0 or less turns the age check off, as
		// createLoadIntent does.
		final long maxCacheAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		// A null or empty filename fails at once with ERROR_LOADING.
		if (filename == null || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		    return;
		} else {
		    final Playlist playlist = loadPlaylist(filename, maxCacheAgeMillisecs);
		    // Cancellation from any source wins over the result: even a loaded playlist is dropped
		    // and CANCELLED_LOADING is broadcast.
		    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		    } else if (playlist == null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		    } else {
			if (playlist != null) {
			    final Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // The loaded playlist becomes the shared current playlist before receivers are
			    // told about it.
			    currentPlaylist = playlist;
			    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		    }
		}
	    } else if (ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		// Expanding works on whatever the last load or expand stored; with none, ERROR_EXPANDING
		// is broadcast without a filename or id.
		final Playlist playlist = currentPlaylist;
		if (playlist != null) {

		    final Playlist xPlaylist;
		    final String playlistName = playlist.id;
		    // The four ids are passed straight to Resources.getStringArray, so each must name a
		    // string-array resource.
		    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // Saving after expanding needs the flag and a non-empty filename; a null filename with
		    // the flag set still reaches savePlaylist, which then reports ERROR_SAVING.
		    final boolean savePlaylist = ("".equals(filename) ? false : intent.getBooleanExtra(
			    EXTRA_SAVE_AFTER_EXPANDING, false));
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			xPlaylist = null;
			return;
		    } else if (playlist != null) {
			Resources resources = getResources();
			if (resources != null) {
			    // The builder is seeded with the current playlist's id, name and metadata, then
			    // the four arrays are added as tracks.
			    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
			    if (expander != null) {
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);
				expander.description = playlist.description;
				expander.imageUrl = playlist.imageUrl;
				expander.author = playlist.author;
				expander.link = playlist.link;
				xPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			    } else {
				xPlaylist = null;
			    }
			} else {
			    xPlaylist = null;
			}
		    } else {
			xPlaylist = null;
		    }

		    // The builder can be cancelled from onStartCommand or onDestroy while addTracks runs,
		    // so its flag is checked after building.
		    if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistName);
			return;
		    }

		    if (xPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlist);

			if (xPlaylist != null) {
			    final Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // The expanded playlist replaces the current one, so a later save writes the
			    // expanded version.
			    currentPlaylist = xPlaylist;
			    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, xPlaylist.id);
			    broadcastManager.sendBroadcast(broadcastIntent);
			}

			if (savePlaylist) {
			    savePlaylist(xPlaylist, filename);
			}
		    } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistName);
			return;
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		    return;
		}
	    } else if (ACTION_SAVE.equals(action)) {
		// Saves whatever playlist is current, which is null if no load or expand has succeeded.
		setStatus(PlaylistStatus.SAVING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(currentPlaylist, filename);
	    } else if (ACTION_CANCEL.equals(action)) {
		// Cancellation is handled in onStartCommand, nothing to do here.
	    }
	}
    }

    /**
     * A missing playlist or filename gives ERROR_SAVING; otherwise a loader wrapping the playlist
     * writes it and SAVED is broadcast, while an IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	if (playlist == null || filename == null || "".equals(filename)) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	} else {
	    setStatus(PlaylistStatus.SAVING);
	    // Kept in the field so a cancel intent or onDestroy can reach it; the SAVING status set
	    // just above keeps onDestroy from cancelling it.
	    loader = new Playlist.PlaylistLoader(playlist);
	    if (loader != null) {
		try {
		    loader.save(this, filename);
		    setStatus(PlaylistStatus.SAVED);
		    broadcastPlaylistSaved(filename);
		    return;
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
    }

    /**
     * Returns the playlist only when the load is not cancelled, has not failed and is not too old;
     * every other path returns null after setting a status, which the caller forwards.
     */
    private Playlist loadPlaylist(String filename, long maxCacheAgeMillisecs) {
	Playlist playlist = null;

	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
	    try {
		// Taken before load, so time spent reading the file does not count toward the cache age.
		long now = System.currentTimeMillis();
		loader.load(this, filename);

		// A cancelled load returns null without a status change; onHandleIntent then reports it as
		// cancelled.
		if (loader.isCancelled() || loader.hasFailed()) {
		    if (loader.hasFailed()) {
			setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		    return null;
		} else {
		    long cacheAgeMillisecs = now - loader.timestamp;
		    // Example: with a max of 1,000 ms and a timestamp 1,500 ms before now the age is
		    // 1,500, so STALE; a timestamp in the future gives a negative age, also STALE.
		    if (maxCacheAgeMillisecs > 0
			    && (cacheAgeMillisecs < 0 || cacheAgeMillisecs > maxCacheAgeMillisecs)) {
			setStatus(PlaylistStatus.STALE);
			return null;
		    } else {
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);

			return playlist;
		    }
		}
	    } catch (FileNotFoundException fnf) {
		// A missing file gets its own status, NOT_FOUND, apart from other read errors.
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException ioe) {
		ioe.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}

	return playlist;
    }

    private void putStoredStatus(String key, PlaylistStatus value) {
	SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_STATE, Context.MODE_PRIVATE);
	if (sp != null) {
	    SharedPreferences.Editor ed = sp.edit();
	    if (ed != null) {
		ed.putString(key, value.name());
		// commit writes synchronously, so the stored status is in place before the broadcast that
		// follows each setStatus call.
		ed.commit();
	    }
	}
    }     

    private void broadcastPlaylistSaved(String filename) {
	Intent intent = new Intent();
	intent.setAction(BROADCAST_PLAYLIST_SAVED);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_FILENAME, filename);
	broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every failure, cancellation included, goes out under one action; receivers tell them apart
     * by EXTRA_STATUS, and filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
	Intent intent = new Intent();
	intent.setAction(BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) {
	    intent.putExtra(EXTRA_FILENAME, filename);
	}
	if (playlistId != null) {
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets max age 0, which skips the staleness check in loadPlaylist, so any readable saved copy
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
	Intent intent = new Intent(ACTION_LOAD, null, context, Podcast16208_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return intent;
    }

}
