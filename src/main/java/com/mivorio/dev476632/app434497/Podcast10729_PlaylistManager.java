/*
 * Runs playlist load, expand and save jobs as a background intent service. It reports each outcome
 * through local broadcasts and stores a status in private SharedPreferences, so the static helpers
 * such as getStatus work from any context without the service running. LOAD reads a playlist file
 * and accepts it only if it is within the requested max age. EXPAND builds a new playlist from the
 * current one plus four string-array resources, and SAVE writes the current playlist to a file.
 * The loaded or expanded playlist is kept in a static field shared with callers, and a CANCEL
 * intent is acted on in onStartCommand so it can reach a job that is already running.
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

public class Podcast10729_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev476632.app434497.Podcast10729.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev476632.app434497.PlaylistManager.extra.";
	
	private static final String PREFS_NAME = "com.mivorio.dev476632.app434497.Podcast10729.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * 24 hours × 3,600,000 ms. LOAD uses this as its max age when the intent carries none.
	 */
	private static final long ONE_DAY_IN_MS = 86400000L;
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the NOT_LOADED broadcast read
	 * this field, so the status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * These are kept in fields so that onStartCommand and onDestroy, which run on the main thread,
	 * can cancel the objects that onHandleIntent is using on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand. LOAD checks it after loading, and EXPAND
	 * checks it before building.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives the service instance and is what getCurrentPlaylist and
	 * setCurrentPlaylist share. LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Podcast10729_PlaylistManager() {
		super("Podcast10729_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status rather than the instance field. It returns UNKNOWN when nothing
	 * has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_KEY)) {
			String s = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(s);
		}
		
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, ctx, Podcast10729_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however
		// old it is.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Save a playlist to the given file and broadcast the result.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// ok stays false for a null playlist, a null or empty filename, or an IOException from
		// save. Each of these ends in ERROR_SAVING and an error broadcast that carries the
		// filename.
		boolean ok = false;
		
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if(playlistFile != null) {
					try {
						playlistFile.save(this, filename);
						// The status is set before the broadcast, so a receiver that calls
						// getStatus already sees SAVED.
						setStatus(PlaylistStatus.SAVED);
						ok = true;
						broadcastSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
					}
			} 
		}
		if(!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is persisted on every change, so the static query methods see the same value
		// as this instance.
		saveStatusToPrefs(STATUS_KEY, status);
	}
	
	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();

	    // Get a handle to the broadcast manager
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not flagged as cancelled while a save is in progress, so a save is not cut
		// short here. An expander that is pending or running is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING) {
			if(playlistFile != null) {
				if(playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent != null) {
			// See what kind of work we've been asked to do
			final String action = intent.getAction();
			// LOAD sends an ERROR broadcast for a missing filename or a cancellation. On success
			// it sends LOADED with the filename and playlist id, and otherwise it sends NOT_LOADED
			// with the status.
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent this defaults to one day. createLoadIntent always
				// supplies 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MS);
				Playlist playlist = null;
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// This is checked after load returns, so a cancel that arrives during the load
					// discards even a successful result.
					if(cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						 (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is updated before the broadcast, so a receiver that
							// calls getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} // action = LOAD
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local copy shadows the static field. AudioService.onPlaylistExpanded
				// receives this pre-expansion object, and the static field is replaced only after
				// the build succeeds.
				Playlist currentPlaylist = Podcast10729_PlaylistManager.currentPlaylist;
				
				if(currentPlaylist != null) {
					Playlist playlist = null;
					String playlistId = currentPlaylist.id;
					boolean magicSave = false;
								
					// something to get all the array resources from the intent
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int mediaTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// The save after expanding happens only when the extra requests it and the
					// filename is not the empty string.
					if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						magicSave = true;
					}
					
					// A cancel seen here returns before any resources are read or a builder is
					// created.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else {
						Resources resources = getResources();
						if(resources != null) {
							// initialize a PlaylistBuilder using the playlist id and name
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if(playlistExpander != null) {
								// The four arrays go to addTracks in this order: files, titles,
								// descriptions, media types.
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descs[] = resources.getStringArray(descsResId);
								String mediaTypes[] = resources.getStringArray(mediaTypesResId);
								// set various fields
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.link = currentPlaylist.link;
								
								playlist = playlistExpander.addTracks(files, titles, descs, mediaTypes).build();
							}
						}
					}
					
					// The builder can be cancelled from onStartCommand while it builds. A
					// cancellation takes precedence even when a playlist was returned.
					if(playlistExpander != null &&
							playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					}
					else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						if(playlist != null) {
							// broadcast the playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Podcast10729_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// savePlaylist writes the new playlist and sets SAVED or ERROR_SAVING,
						// replacing EXPANDED in the stored status.
						if(magicSave) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} // action = EXPAND
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the file is fresh
	 * enough. Every outcome except a silent cancellation sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		Playlist.PlaylistLoader playlistFile = new Playlist.PlaylistLoader();
		this.playlistFile = playlistFile;
		if(playlistFile != null) {
			try {
				// The clock is read before loading, so the time the read takes does not count
				// toward the file's age.
				long currentMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
				// A cancelled load that throws nothing returns null and leaves the status
				// unchanged; a failed one sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					
					// Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
					// the age of 90000000 exceeds the max, so the status is STALE and null is
					// returned. A timestamp later than now gives a negative age, which is also
					// STALE unless the max age is 0 or less.
					long playlistAge = currentMillis - playlistFile.timestamp;
					
					if (maxAgeMillis <= 0
						|| ((playlistAge >= 0) && (playlistAge <= maxAgeMillis))) {
					
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		
		return result;
	}
	
	/**
	 * The status name is always included. The filename and playlist id are added only when they
	 * are non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// only put the extras if they have a value
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId );
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it reaches a job
			// already running in onHandleIntent. The intent still goes to super and later reaches
			// onHandleIntent, which does nothing with it.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Asks the service to stop. onDestroy then also cancels any expander that is
				// pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
