/*
 * Runs playlist jobs one at a time on a background worker thread: it loads a playlist from a file,
 * expands the current playlist with tracks from string-array resources, and saves a playlist to a
 * file. Each job reports its result through local broadcasts. It also records a PlaylistStatus
 * both in a volatile field and in SharedPreferences, so other components can query progress
 * through the static helpers without a service instance. The loaded or expanded playlist is kept
 * in a static field shared with callers, and EXPAND and SAVE act on whatever that field holds, so
 * a LOAD (or setCurrentPlaylist) must come first. CANCEL is intercepted in onStartCommand on the
 * calling thread, and it sets flags that the running job checks afterwards.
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

public class Podcast19864_PlaylistManager extends IntentService {
	/**
	 * onHandleIntent dispatches on these actions; ACTION_CANCEL takes effect in onStartCommand
	 * instead.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.action.CANCEL";
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent for STALE, NOT_FOUND or ERROR_LOADING outcomes; it carries the status name and the
	 * filename but no playlist id.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * The error broadcast always carries EXTRA_STATUS, and it adds the filename and playlist id
	 * only when they are non-null.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.broadcast.ERROR";
	
	// Common extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME";
	/**
	 * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS";
	
	// ACTION_LOAD extras
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// ACTION_EXPAND extras
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * All four extras name string-array resources, and each defaults to 0 when absent; EXPAND
	 * reads every one of them, so a caller must supply real IDs.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when EXTRA_FILENAME is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	// BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED and BROADCAST_ERROR extras
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * SharedPreferences file that saveStatus writes and readStatus reads.
	 */
	public static final String SHARED_PREFS = "com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager";
	/**
	 * Key under which the status enum name is stored.
	 */
	public static final String SHARED_PREFS_STATUS = "STATUS";

	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL and not cleared again in this instance, so every later LOAD or EXPAND
	 * on this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	// The playlist currently loaded or expanded; null if none
	private static Playlist currentPlaylist = null;
	
	
	/**
	 * These hold the job in progress so the cancel paths can reach it; savePlaylist also reuses
	 * playlistLoader for writing.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Assigned in onCreate, before any intent is handled; every broadcast uses it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Podcast19864_PlaylistManager() {
		// Name given to the worker thread.
		super("Podcast19864_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save leaves playlistLoader alone because during SAVING that field holds the loader doing
	 * the write.
	 */
	@Override
	public void onDestroy() {
		// If loader or expander are active, cancel them
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			// The loader is cancelled by setting its state field directly, whereas the expander
			// has a cancel() method.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so readStatus callers see LOADING for the whole file read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies when the extra is
				// missing; newLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null filename yields an error broadcast with no filename extra; an empty one
				// includes "".
				if (filename == null || "".equals(filename)) {
					// Load failure: no file name provided
					setStatus(PlaylistStatus.ERROR_LOADING);			
					sendError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loadPlaylist returns, so a cancel that arrives during the load
					// is caught. loadPlaylist stored ERROR_LOADING, but here the status is
					// overwritten with CANCELLED_LOADING. A cancelled expander left over from an
					// earlier EXPAND also counts.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);			
						sendError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// If load succeeded, broadcast the playlist ID to any listening activity
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on a successful load; a stale,
							// missing or failed load keeps the previous one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}						
					} else {
						// Tell any listening activity that the playlist was not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// status is whatever loadPlaylist stored: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);			
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The local snapshot keeps this job on one playlist even if setCurrentPlaylist
				// changes the static field while it runs.
				final Playlist currentPlaylist = Podcast19864_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);			
					sendError(null, null);				
				} else {
					final String playlistId = currentPlaylist.id;
					Playlist newPlaylist = null;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					// A cancel received before expansion starts ends the job here without building
					// anything.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);			
						sendError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							// The builder takes the current id and name, so the expanded playlist
							// keeps the same id.
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// Carry over the current playlist's properties
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;								
								playlistExpander.category = currentPlaylist.category;								
								// The four arrays are handed to addTracks together, and build()
								// produces a new Playlist; currentPlaylist itself is left
								// untouched.
								newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked after build, since onStartCommand may cancel the
					// expander while it runs.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);			
						sendError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the pre-expansion snapshot, and it is called
						// before the static field is swapped.
						AudioService.onPlaylistExpanded(currentPlaylist);
						
						if (newPlaylist != null) {
							// If successful, broadcast the playlist ID to any listening activity
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Only now does the expanded playlist become current for later EXPAND
							// and SAVE jobs.
							Podcast19864_PlaylistManager.currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}						
						
						if (saveAfterExpanding) {
							// The save runs inside the same job, and its SAVING then SAVED or
							// ERROR_SAVING statuses overwrite EXPANDED.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);			
						sendError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds when this job runs, which may be null,
				// giving ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand, since loaders
				// and build tasks might not be running yet.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the service is started, even while
			// the worker is busy with another job, so CANCEL reaches the active loader or expander
			// at once.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service also leads to onDestroy, which repeats the cancel checks.
				stopSelf();
			} 
		} 
		// super queues every intent for onHandleIntent, including CANCEL, which onHandleIntent
		// then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds an explicit LOAD intent; the filename is not checked here but in onHandleIntent.
	 */
	static Intent newLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast19864_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Set the max save age to zero to skip the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	// Loads the playlist from the given file.
	// Returns null if loading was cancelled or failed, or if the max save age
	// is greater than zero and exceeded.
	private Playlist loadPlaylist(String filename, long maxSaveAgeMillisecs) {
		Playlist playlist = null;
		// A fresh loader replaces the field on each call so that cancel targets the active load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus newStatus;
			try {
				// Get the current time
				long now = System.currentTimeMillis();
				// Throws FileNotFoundException if the file is not available
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Stored as ERROR_LOADING; a cancelled load is reported as CANCELLED_LOADING by the caller.
					newStatus = PlaylistStatus.ERROR_LOADING;
				} else {
					// See how old the save is
					long saveAgeMillisecs = now - playlistLoader.timestamp;
					// If the max save age is > 0, check it.
					if (maxSaveAgeMillisecs > 0 && (saveAgeMillisecs < 0 || saveAgeMillisecs > maxSaveAgeMillisecs)) {
						// Expiring the save is not an error; just return null.
						newStatus = PlaylistStatus.STALE;
					} else {
						// The success path sets FRESH, notifies AudioService and returns directly,
						// skipping the shared setStatus below.
						playlist = playlistLoader.getPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
						setStatus(newStatus);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException ex) {
				// A missing file becomes NOT_FOUND, which the caller reports through
				// PLAYLIST_NOT_LOADED rather than ERROR.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			} 
			// A single store for the STALE, NOT_FOUND and ERROR_LOADING outcomes.
			setStatus(newStatus);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails without touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Create the loader with the playlist to save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null)
				return;

			// On success it stores SAVED and broadcasts the filename; an IOException from save
			// becomes ERROR_SAVING plus an error broadcast.
			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				
				sendPlaylistSaved(filename);				
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(filename, null);
			}
		}
	}

	private void sendPlaylistSaved(String filename) {
		// Broadcast the saved file name to any listening activity
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void sendError(String filename, String playlistId) {
		// Broadcast the failure status to any listening activity
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers must call setStatus before sendError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus s) {
		// The field is updated first for this instance, then persisted for readers elsewhere.
		status = s;
		saveStatus(SHARED_PREFS_STATUS, s);
	}

	private void saveStatus(String key, PlaylistStatus s) {
		SharedPreferences settings = getSharedPreferences(
				SHARED_PREFS,
				0);
		if(settings != null) {
			SharedPreferences.Editor prefsEdit = settings.edit();
			if(prefsEdit != null) {
				prefsEdit.putString(key, s.name());
				// commit() writes synchronously, so the new status is stored before the job
				// continues.
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Reads the persisted status, so it works from any component; it returns UNKNOWN when the key
	 * was never written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Read the current playlist status
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				SHARED_PREFS,
				0);
		if(settings != null && settings.contains(SHARED_PREFS_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored string is not a current
			// PlaylistStatus name.
			newStatus = PlaylistStatus.valueOf(
					settings.getString(SHARED_PREFS_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return newStatus;
	}

	/**
	 * The static field is shared across service instances and every caller in the process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static public String getPreferencesName()
	{
		return SHARED_PREFS + ".";
	}

	/**
	 * Lets other components replace the playlist that later EXPAND and SAVE jobs act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
