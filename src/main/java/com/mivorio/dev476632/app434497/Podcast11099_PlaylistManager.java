/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the current playlist in a static field that load and expand replace and save writes out.
 * Every step records a PlaylistStatus both in a volatile field and in private SharedPreferences,
 * so the static getStatus helpers can report progress from any context without a service instance.
 * Results go out as local broadcasts: loaded, not loaded, expanded, saved, or an error carrying
 * the status name. A CANCEL intent is caught in onStartCommand on the main thread, which flags the
 * running loader or builder and stops the service.
 */
package com.mivorio.dev476632.app434497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11099_PlaylistManager extends IntentService {

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Builder for the current expand request; volatile because onStartCommand and onDestroy cancel
	 * it from the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static, so the playlist outlives any single service instance; set by a successful load or
	 * expand and by setLoadedPlaylist, and read by SAVE and EXPAND.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast read it, so setStatus has to run before they send.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PACKAGE_PREFIX = "com.mivorio.dev476632.app434497.Podcast11099.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev476632.app434497.Podcast11099.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev476632.app434497.PlaylistManager.extra.";
	static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	private static final String KEY_STATUS = "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Used only when a LOAD intent lacks the max-age extra; 86400000 ms is 24 hours.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	/**
	 * Loader of the current load or save, replaced on each request and marked CANCELLED from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader mReader;
	/**
	 * Set only by a CANCEL intent and never cleared here, so every later load or expand handled by
	 * the same instance ends as cancelled.
	 */
	private volatile boolean mCancelled;
	
	public Podcast11099_PlaylistManager() {
		super("Podcast11099_PlaylistManager");
	}

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11099_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	/**
	 * Returns null when the file is stale, missing, unreadable, or the open was cancelled or
	 * failed. A failed open sets ERROR_LOADING; a cancel leaves the status unchanged (normally
	 * LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		mReader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		long playlistDateMillis;
		if (mReader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				mReader.load(Podcast11099_PlaylistManager.this, filename);
				if (mReader.isCancelled() == false && mReader.hasFailed() == false)
				{
					playlistDateMillis = mReader.timestamp;
					long age = now - playlistDateMillis;
					// A max age of 0 or less accepts any timestamp; otherwise the age must fall in
					// 0..maxAgeMillis, so with the default 86400000 a file 25 hours old is STALE,
					// and so is one stamped 5 seconds in the future (age -5000).
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = mReader.getPlaylist(Podcast11099_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service hears of the playlist here, before onHandleIntent's
						// cancel check, so it is told even if the request is then reported as
						// cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (mReader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            // The stored string comes from putStatus via name(), so valueOf maps it back; with no
            // stored key the result stays UNKNOWN.
            status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast that carries no playlist id.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before writing, and onDestroy checks it so that it does not mark this
		// loader cancelled.
		setStatus(PlaylistStatus.SAVING);
		mReader = new Playlist.PlaylistLoader(playlist);
		if (mReader != null)
		{
			try
			{
				mReader.save(Podcast11099_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Writes both the field and the preference, so a later getStatus from another context sees the
	 * same value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus(KEY_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit() writes synchronously, so the preference is updated before any broadcast
				// that follows setStatus is sent.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name plus whichever of filename and playlist id are non-null;
	 * callers set the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);		
	}
	
	static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is left alone while SAVING so an in-progress save is not marked cancelled;
		// otherwise a pending or running load is flagged CANCELLED on shutdown.
		if (status != PlaylistStatus.SAVING && mReader != null)
		{
			if (mReader.isPending() || mReader.isRunning())
			{
				mReader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel from onStartCommand, a cancelled loader or a cancelled builder each
				// turn the outcome into CANCELLED_LOADING, discarding a playlist that did load.
				if (!this.mCancelled && (mReader == null || mReader.isCancelled() == false)
				&& (playlistExpander == null || playlistExpander.isCancelled() == false)) {
					if (playlist != null) {
						// Broadcast result
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current playlist only on this
							// success path.
							loadedPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
					} else {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Status is STALE, NOT_FOUND or ERROR_LOADING.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				// Expanding works on the playlist left by an earlier load; without one it fails as
				// ERROR_EXPANDING.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving even if the flag is set; a missing filename
				// with the flag set reaches savePlaylist and ends as ERROR_SAVING.
				boolean saveAfterExpanding = (("".equals(saveFilename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist expandedPlaylist = null;
				if (this.mCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the loaded playlist's id, name and metadata
							// and takes its tracks from four string-array resources named by the
							// intent extras.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								playlistExpander.category = playlist.category;
								playlistExpander.imageUrl = playlist.imageUrl;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// A builder cancelled from the main thread during the build ends as
				// CANCELLED_EXPANDING even if a playlist was produced.
				if (playlistExpander == null || playlistExpander.isCancelled() == false) {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							loadedPlaylist = expandedPlaylist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						if (saveAfterExpanding)
						{
							// Saving runs after the expanded broadcast, so listeners see EXPANDED
							// before SAVED or the save error.
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is currently loaded; a null one ends in
				// ERROR_SAVING inside savePlaylist.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// while onHandleIntent is still busy with an earlier request; the CANCEL intent still
			// goes to super and later reaches onHandleIntent, which does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				this.mCancelled = true;
				if (mReader != null) {
					mReader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
